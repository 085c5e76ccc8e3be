/*
 * Plays the platform's part for a small stock report, and supplies the helpers the tests share.
 * `register` and `addProp` put entity metadata into `EntityMetadataCache`; `newModel` and
 * `addEntry` build an extension-model record that is then saved. `main` registers the stock
 * report, then lays out its columns from designed ones and runs a filtered, sorted query through
 * `StockReportPlugin`, printing both. The query depends on the saved model: the plugin's raw
 * string columns only become numbers and dates because the model lists those fields.
 */
package kd.mpscmm.msplan.reportext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the report platform's part for one small stock report: registers the report entity, saves
 * its extension model, then lays out the columns and queries the rows as the platform does.
 */
public class ReportExtExample {

    /**
     * Report entity name used both as the registered metadata name and as the model's
     * `reportentity`.
     */
    static final String STOCK_REPORT = "msplan_stockreport";

    /**
     * The stock report's query plugin, as a report writes it.
     */
    public static class StockReportPlugin extends ReportExtBaseQueryPlugin {
        @Override
        public String getReportEntity(ReportQueryParam queryParam) {
            return STOCK_REPORT;
        }

        @Override
        public DataSet doQuery(ReportQueryParam param, Object obj) {
            // Quantity and date come back as strings on purpose; the extension model converts them
            // to `BigDecimal` and `Date` before filtering and sorting.
            RowMeta rowMeta = new RowMeta(new Field[] {new Field("material", DataType.LongType),
                new Field("qty", DataType.StringType), new Field("bizdate", DataType.StringType),
                new Field("remark", DataType.StringType)});
            return Algo.create(getClass().getName()).createDataSetBuilder(rowMeta)
                .append(new Object[] {101L, "12.50", "2026-12-01", "north"})
                .append(new Object[] {102L, "3", "2026-12-02", "south"})
                .append(new Object[] {103L, "40.25", "2026-12-03 08:30:00", "east"})
                .append(new Object[] {104L, "9", "2026-12-04", "west"}).build();
        }
    }

    /**
     * Names a property and adds it to the entity's fields.
     */
    static <T extends DynamicProperty> T addProp(MainEntityType type, String name, T prop) {
        // Registering the property under its name is what lets `getAllFields` lookups find it for
        // column building and type conversion.
        prop.setName(name);
        type.getAllFields().put(name, prop);
        return prop;
    }

    /**
     * Registers an entity's metadata, its fields to be added.
     */
    static MainEntityType register(String name) {
        // Returns the type so callers can add properties after registering; they land in the same
        // field map.
        MainEntityType type = new MainEntityType();
        type.setName(name);
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * Passing enable "1" and status "C" gives a model that lookups will find; other values model
     * disabled or unaudited configurations.
     */
    static DynamicObject newModel(String reportEntity, String enable, String status) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msplan_reportextmodel");
        model.set("number", reportEntity + "_ext");
        model.set("reportentity", reportEntity);
        model.set("enable", enable);
        model.set("status", status);
        return model;
    }

    static DynamicObject addEntry(DynamicObject model, int seq, String fieldNumber,
        String fieldName, String fieldParam) {
        DynamicObject entry = model.getDynamicObjectCollection("columnentryentity").addNew();
        // `seq` sets the column order in the laid-out grid.
        entry.set("seq", seq);
        entry.set("fieldnumber", fieldNumber);
        entry.set("fieldname", fieldName);
        // The field param may be null, empty or any string; it is stored exactly as given.
        entry.set("fieldparam_tag", fieldParam);
        return entry;
    }

    static void registerStockReport() {
        MainEntityType type = register(STOCK_REPORT);
        addProp(type, "material", new BasedataProp()).setBaseEntityId("bd_material");
        addProp(type, "unit", new UnitProp()).setBaseEntityId("bd_measureunits");
        // The quantity's related unit becomes the column's measure-unit field.
        addProp(type, "qty", new QtyProp()).setRelatedUnit("unit");
        addProp(type, "amount", new AmountProp()).setScale(2);
        addProp(type, "bizdate", new DateTimeProp()).setMask("yyyy-MM-dd");
        addProp(type, "status", new ComboProp()).getComboItems().addAll(Arrays.asList(
            new ValueMapItem(null, "A", new LocaleString("Open")),
            new ValueMapItem(null, "B", new LocaleString("Closed"))));
        addProp(type, "remark", new TextProp());

        DynamicObject model = newModel(STOCK_REPORT, "1", "C");
        addEntry(model, 1, "bizdate", "Date", null);
        addEntry(model, 2, "material", "Material", null);
        // The param has no field type, so the quantity's column kind and conversion come from its
        // `QtyProp`.
        addEntry(model, 3, "qty", "Quantity", "{\"bigdecimalscale\":2}").set("showsummary", true);
        addEntry(model, 4, "status", "Status", null);
        // "warehouse" is neither a property nor a query column; it exists only as a basedata
        // column defined by its param.
        addEntry(model, 5, "warehouse", "Warehouse",
            "{\"fieldtype\":\"G\",\"entityobject\":\"bd_warehouse\"}");
        addEntry(model, 6, "remark", "Remark", null).set("fieldunvisible", true);
        SaveServiceHelper.save(new DynamicObject[] {model});
    }

    public static void main(String[] args) throws Throwable {
        registerStockReport();

        ReportQueryParam param = new ReportQueryParam();
        // Combined with conversion, this keeps the rows with quantities 12.50, 40.25 and 9.
        // Sorting by quantity descending then gives materials 103, 101, 104.
        param.getFilter().getHeadFilters().add(new QFilter("qty", ">=", 5));
        param.setSortInfo("qty desc");
        StockReportPlugin plugin = new StockReportPlugin();
        // The param is set first so that `getColumns` and `query` write any message to this same
        // object.
        plugin.setQueryParam(param);

        ReportColumn material = ReportColumn.createBaseDataColumn("material", "bd_material");
        DecimalReportColumn qty = new DecimalReportColumn();
        qty.setFieldKey("qty");
        qty.setFieldType("qty");
        ReportColumn remark = new ReportColumn();
        remark.setFieldKey("remark");
        remark.setFieldType("text");
        // "note" is not in the model, so it is dropped from the laid-out columns.
        ReportColumn note = new ReportColumn();
        note.setFieldKey("note");
        note.setFieldType("text");
        List<AbstractReportColumn> designed =
            new ArrayList<>(Arrays.asList(material, qty, remark, note));

        System.out.println("Columns:");
        for (AbstractReportColumn item : plugin.getColumns(designed)) {
            ReportColumn column = (ReportColumn)item;
            System.out.printf("  %-10s %-22s %-11s %-10s hidden=%s%n", column.getFieldKey(),
                column.getClass().getSimpleName(), column.getFieldType(),
                column.getCaption() == null ? "" : column.getCaption().getLocaleValue(),
                column.isHide());
        }

        // On failure the query does not throw; it writes a message to the param, which is printed
        // next.
        DataSet dataSet = plugin.query(param, null);
        if (param.getMessage() != null) {
            System.out.println("Message: " + param.getMessage());
        }
        System.out.println("Rows:");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Row row : dataSet) {
            StringBuilder line = new StringBuilder(" ");
            for (Field field : dataSet.getRowMeta().getFields()) {
                Object value = row.get(field.getName());
                line.append(' ').append(field.getName()).append('=')
                    .append(value instanceof Date ? format.format(value) : value);
            }
            System.out.println(line);
        }
    }
}
