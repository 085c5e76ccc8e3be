/*
 * Tests the row side of `ReportExtBaseQueryPlugin.query` and
 * `ReportExtModelService.convertDataSet`, using the stock report registered once before all tests.
 * The query path under test runs in order: type conversion by the model, the
 * `dealDataSetCustomerExt` hook, then head filtering and sorting. A failing step must leave a
 * message on the param and an empty one-column result. The helpers run the plugin as the platform
 * does and read one column out of a result.
 */
package kd.mpscmm.msplan.reportext;

import static kd.mpscmm.msplan.reportext.ReportExtExample.addEntry;
import static kd.mpscmm.msplan.reportext.ReportExtExample.addProp;
import static kd.mpscmm.msplan.reportext.ReportExtExample.newModel;
import static kd.mpscmm.msplan.reportext.ReportExtExample.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;
import kd.mpscmm.msplan.reportext.ReportExtExample.StockReportPlugin;

public class ReportExtQueryTest {

    /**
     * Runs once per class, so every test shares the same stock report metadata and model.
     */
    @BeforeClass
    public static void registerStockReport() {
        ReportExtExample.registerStockReport();
    }

    /**
     * Reads a column by name; it iterates the given data set, so call it once per result.
     */
    private static List<Object> values(DataSet dataSet, String field) {
        List<Object> values = new ArrayList<>();
        for (Row row : dataSet) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * As the platform asks for the rows.
     */
    private static DataSet query(ReportExtBaseQueryPlugin plugin, ReportQueryParam param)
        throws Throwable {
        // The param must be set on the plugin before `query`, as the platform does; messages are
        // read back from it.
        plugin.setQueryParam(param);
        return plugin.query(param, null);
    }

    private static ReportQueryParam filtered(String operator, Object value) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().getHeadFilters().add(new QFilter("qty", operator, value));
        return param;
    }

    @Test
    public void queryConvertsThenRunsHookThenFiltersAndSorts() throws Throwable {
        List<DataSet> seen = new ArrayList<>();
        StockReportPlugin plugin = new StockReportPlugin() {
            @Override
            public DataSet dealDataSetCustomerExt(DataSet dataSet) {
                seen.add(dataSet);
                return dataSet;
            }
        };
        ReportQueryParam param = filtered(">=", 5);
        param.setSortInfo("qty desc");

        DataSet result = query(plugin, param);

        // The hook sees all four rows, already converted to `BigDecimal`, in query order:
        // filtering happens after it.
        assertEquals(Arrays.asList(new BigDecimal("12.50"), new BigDecimal("3"),
            new BigDecimal("40.25"), new BigDecimal("9")), values(seen.get(0), "qty"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"),
            values(seen.get(0), "bizdate").get(0));
        // Filter qty >= 5 keeps 12.50, 40.25 and 9, and sorting descending gives materials 103,
        // 101 and 104.
        assertEquals(Arrays.asList(103L, 101L, 104L), values(result, "material"));
        assertEquals(Arrays.asList(new BigDecimal("40.25"), new BigDecimal("12.50"),
            new BigDecimal("9")), values(result, "qty"));
        assertTrue(values(result, "bizdate").get(0) instanceof Date);
        assertNull(param.getMessage());
    }

    /**
     * One failure per step: an unparsable field param, a throwing hook, and an unsupported filter
     * operator. Each must leave its own message prefix and an empty data set whose only field is a
     * Long "id".
     */
    @Test
    public void failingStepSetsItsMessageAndGivesEmptyResult() throws Throwable {
        // No properties are registered, so conversion must parse the "not json" param and fails
        // there.
        register("t_badparam");
        DynamicObject model = newModel("t_badparam", "1", "C");
        addEntry(model, 1, "qty", "Qty", "not json");
        SaveServiceHelper.save(new DynamicObject[] {model});
        StockReportPlugin badParam = new StockReportPlugin() {
            @Override
            public String getReportEntity(ReportQueryParam queryParam) {
                return "t_badparam";
            }
        };
        StockReportPlugin badHook = new StockReportPlugin() {
            @Override
            public DataSet dealDataSetCustomerExt(DataSet dataSet) {
                throw new IllegalStateException("hook failed");
            }
        };
        ReportQueryParam[] params = {new ReportQueryParam(), new ReportQueryParam(),
            filtered("between", 5)};
        DataSet[] results = {query(badParam, params[0]), query(badHook, params[1]),
            query(new StockReportPlugin(), params[2])};
        String[] messages = {"字段集编码为“t_badparam”的报表扩展配置解析错误，请检查配置：",
            "二开接口处理发生错误：hook failed", "排序及过滤处理发生错误：Unsupported filter operator"};

        for (int i = 0; i < results.length; i++) {
            assertTrue(params[i].getMessage(), params[i].getMessage().startsWith(messages[i]));
            Field[] fields = results[i].getRowMeta().getFields();
            assertEquals(1, fields.length);
            assertEquals("id", fields[0].getName());
            assertSame(DataType.LongType, fields[0].getDataType());
            assertFalse(results[i].iterator().hasNext());
        }
    }

    @Test
    public void subclassWithoutDoQueryGetsNull() throws Throwable {
        assertNull(query(new ReportExtBaseQueryPlugin(), new ReportQueryParam()));
    }

    @Test
    public void headFilterComparesNumbersAsNumbersAndMatchesLike() throws Throwable {
        // Each case is an operator, a filter value, then the expected materials. "<" with the
        // string "10" compares numerically and keeps quantities 3 and 9. "<>" with "9" drops only
        // the row equal to 9. "like" "%.%5" matches only "40.25". "=" with the integer 3 equals
        // `BigDecimal("3")`.
        Object[][] cases = {{"<", "10", 102L, 104L}, {"<>", "9", 101L, 102L, 103L},
            {"like", "%.%5", 103L}, {"=", 3, 102L}};

        for (Object[] filter : cases) {
            DataSet result =
                query(new StockReportPlugin(), filtered((String)filter[0], filter[1]));

            // The expected materials are the third element of each case onward.
            assertEquals(Arrays.asList(filter).subList(2, filter.length),
                values(result, "material"));
        }
    }

    /**
     * Covers each conversion path. Integer text "7" becomes 7, a big-int column of ints becomes
     * Long, "1" and "false" become booleans, a combo's integer 2 becomes "2", and the unlisted
     * "other" column is unchanged. Nulls stay null.
     */
    @Test
    public void convertGivesPropertyTypesKeepsNullsAndThrowsOnBadValue() {
        MainEntityType type = register("t_types");
        addProp(type, "count", new IntegerProp());
        addProp(type, "big", new BigIntProp());
        addProp(type, "flag", new BooleanProp());
        addProp(type, "status", new ComboProp());
        DynamicObject model = newModel("t_types", "1", "C");
        for (String field : new String[] {"count", "big", "flag", "status"}) {
            // All entries share seq 1; conversion does not depend on seq.
            addEntry(model, 1, field, field, null);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("count", DataType.StringType),
            new Field("big", DataType.IntegerType), new Field("flag", DataType.StringType),
            new Field("status", DataType.IntegerType), new Field("other", DataType.StringType)});
        DataSet dataSet = Algo.create("test").createDataSetBuilder(rowMeta)
            .append(new Object[] {"7", 5, "1", 2, "8"})
            .append(new Object[] {null, null, "false", null, null}).build();

        DataSet result = ReportExtModelService.getInstance().convertDataSet(dataSet, "t_types");

        assertEquals(Arrays.asList(7, null), values(result, "count"));
        assertEquals(Arrays.asList(5L, null), values(result, "big"));
        assertEquals(Arrays.asList(true, false), values(result, "flag"));
        assertEquals(Arrays.asList("2", null), values(result, "status"));
        assertEquals(Arrays.asList("8", null), values(result, "other"));
        // The column type itself changes from `IntegerType` to `LongType`, not just the values.
        assertSame(DataType.LongType, result.getRowMeta().getFields()[1].getDataType());
        // An empty entity or one with no model returns the same input instance.
        assertSame(dataSet, ReportExtModelService.getInstance().convertDataSet(dataSet, ""));
        assertSame(dataSet, ReportExtModelService.getInstance().convertDataSet(dataSet, "t_none"));
        DataSet bad = Algo.create("test").createDataSetBuilder(rowMeta)
            .append(new Object[] {"7.5", 5, "1", 2, "8"}).build();
        assertThrows(ArithmeticException.class,
            () -> ReportExtModelService.getInstance().convertDataSet(bad, "t_types"));
    }
}
