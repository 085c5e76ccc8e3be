/*
 * Tests how `ReportExtBaseQueryPlugin.getColumns` turns an extension model into grid columns. Each
 * test registers an entity's metadata and saves a model through the shared helpers in
 * `ReportExtExample`. It then calls the plugin the way the platform does: set the query param
 * first, then pass in the designed columns. The assertions cover column order, caption, type,
 * class and hidden flag; designed columns being reused or dropped; error messages written to the
 * param; and the basedata map serialized into the param's custom params.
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
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test registers its own entity name, so models and metadata from one test do not match
 * another test's lookups.
 */
public class ReportExtColumnsTest {

    /**
     * Minimal plugin whose only override fixes the report entity; everything else is the base
     * behaviour under test.
     */
    private static ReportExtBaseQueryPlugin plugin(String reportEntity) {
        return new ReportExtBaseQueryPlugin() {
            @Override
            public String getReportEntity(ReportQueryParam queryParam) {
                return reportEntity;
            }
        };
    }

    /**
     * As the platform lays out the grid: query param set, designed columns passed in.
     */
    private static List<AbstractReportColumn> getColumns(ReportExtBaseQueryPlugin plugin,
        ReportQueryParam param, AbstractReportColumn... designed) throws Throwable {
        // The query param is set before `getColumns` because the tests read messages and custom
        // params back from that same param object.
        plugin.setQueryParam(param);
        // The designed columns are wrapped in a mutable list, since the result may drop or reorder
        // them.
        return plugin.getColumns(new ArrayList<>(Arrays.asList(designed)));
    }

    /**
     * Generic so callers get the concrete column type back for later assertions.
     */
    private static <T extends ReportColumn> T column(T column, String fieldKey) {
        column.setFieldKey(fieldKey);
        return column;
    }

    /**
     * Lays out two designed columns, checks that they are left as they were, gives the param.
     */
    private static ReportQueryParam assertDesignedColumnsKept(String reportEntity)
        throws Throwable {
        // Neither designed column is listed in any model the callers use, so the same two
        // instances must come back in the same order.
        ReportColumn remark = column(new ReportColumn(), "remark");
        ReportColumn note = column(new ReportColumn(), "note");
        ReportQueryParam param = new ReportQueryParam();
        assertEquals(Arrays.asList(remark, note),
            getColumns(plugin(reportEntity), param, remark, note));
        // Checks the designed column was not hidden as a side effect; the returned param lets
        // callers inspect its message.
        assertFalse(note.isHide());
        return param;
    }

    private static void save(DynamicObject model) {
        SaveServiceHelper.save(new DynamicObject[] {model});
    }

    /**
     * Entries are added out of order (seq 7 first), yet the columns come back sorted by seq.
     */
    @Test
    public void auditedModelGivesPropertyColumnsInSeqOrder() throws Throwable {
        MainEntityType type = register("t_props");
        addProp(type, "material", new BasedataProp()).setBaseEntityId("bd_material");
        addProp(type, "qty", new QtyProp()).setRelatedUnit("unit");
        addProp(type, "amount", new AmountProp()).setControlPropName("currency");
        addProp(type, "bizdate", new DateTimeProp()).setMask("yyyy-MM-dd");
        addProp(type, "status", new ComboProp()).getComboItems().addAll(Arrays.asList(
            new ValueMapItem(null, "A", new LocaleString("Open")),
            new ValueMapItem(null, "A", new LocaleString("Again"))));
        addProp(type, "count", new IntegerProp());
        addProp(type, "remark", new TextProp());
        DynamicObject model = newModel("t_props", "1", "C");
        // `fieldunvisible` true is expected to hide only this column.
        addEntry(model, 7, "remark", "Remark", null).set("fieldunvisible", true);
        addEntry(model, 1, "material", "Material", null);
        // A "{}" or empty param on a field that has a property still yields the property-based
        // column type.
        addEntry(model, 3, "amount", "Amount", "{}");
        // `showsummary` true is expected to give a summary of 1; the amount entry without it gets
        // 0.
        addEntry(model, 2, "qty", "Qty", "").set("showsummary", true);
        addEntry(model, 5, "status", "Status", null);
        addEntry(model, 4, "bizdate", "Date", null);
        addEntry(model, 6, "count", "Count", null);
        save(model);

        List<AbstractReportColumn> columns = getColumns(plugin("t_props"), new ReportQueryParam());

        String[] keys = {"material", "qty", "amount", "bizdate", "status", "count", "remark"};
        String[] captions = {"Material", "Qty", "Amount", "Date", "Status", "Count", "Remark"};
        String[] types = {"basedata", "qty", "amount", "date", "combofield", "integer", "text"};
        Class<?>[] classes = {ReportColumn.class, DecimalReportColumn.class,
            DecimalReportColumn.class, DateTimeReportColumn.class, ComboReportColumn.class,
            ReportColumn.class, ReportColumn.class};
        assertEquals(keys.length, columns.size());
        for (int i = 0; i < keys.length; i++) {
            ReportColumn column = (ReportColumn)columns.get(i);
            assertEquals(keys[i], column.getFieldKey());
            assertEquals(captions[i], column.getCaption().getLocaleValue());
            assertEquals(types[i], column.getFieldType());
            assertSame(classes[i], column.getClass());
            // Every column except "remark" must be visible.
            assertEquals("remark".equals(keys[i]), column.isHide());
        }
        // Basedata entity, unit field, currency field and mask are carried over from the
        // registered properties.
        assertEquals("bd_material", ((ReportColumn)columns.get(0)).getEntityId());
        DecimalReportColumn qty = (DecimalReportColumn)columns.get(1);
        assertEquals("unit", qty.getMeasureUnitField());
        assertEquals(1, qty.getSummary());
        DecimalReportColumn amount = (DecimalReportColumn)columns.get(2);
        assertEquals(0, amount.getSummary());
        assertEquals("currency", amount.getCurrencyField());
        assertEquals("yyyy-MM-dd", ((DateTimeReportColumn)columns.get(3)).getMask());
        assertEquals(1, ((ComboReportColumn)columns.get(4)).getComboItems().size());
    }

    /**
     * No properties are registered here, so each column comes only from its field param's
     * `fieldtype` code.
     */
    @Test
    public void fieldParamGivesColumnsForTypesAToH() throws Throwable {
        register("t_params");
        DynamicObject model = newModel("t_params", "1", "C");
        addEntry(model, 1, "a", "A", "{'fieldtype':'A'}");
        addEntry(model, 2, "b", "B", "{'fieldtype':'B','bigdecimalscale':3}");
        addEntry(model, 3, "bq", "BQ", "{'fieldtype':'B','measureunitfield':'unit'}");
        addEntry(model, 4, "c", "C", "{'fieldtype':'C'}");
        addEntry(model, 5, "d", "D", "{'fieldtype':'D'}");
        // Per the assertion below, date mask code 'B' gives "yyyy-MM-dd".
        addEntry(model, 6, "e", "E", "{'fieldtype':'E','dateformatmask':'B'}");
        // Two statuses share the value '1'; only the first ("On") is kept, so the column has two
        // items.
        addEntry(model, 7, "f", "F", "{'fieldtype':'F','statusentryentity':["
            + "{'combstatusvalue':'1','combstatusname':'On'},"
            + "{'combstatusvalue':'1','combstatusname':'Twice'},"
            + "{'combstatusvalue':'2','combstatusname':'Off'}]}");
        // No display prop is given, so the assertion expects the default "name".
        addEntry(model, 8, "g", "G", "{'fieldtype':'G','entityobject':'bd_customer'}");
        // The H column refers to the G column by key and shows its "phone" property.
        addEntry(model, 9, "h", "H",
            "{'fieldtype':'H','refbasedataprop':'g','displayprop':'phone'}");
        save(model);

        List<AbstractReportColumn> columns =
            getColumns(plugin("t_params"), new ReportQueryParam());

        String[] keys = {"a", "b", "bq", "c", "d", "e", "f", "g", "h"};
        String[] types = {"text", "decimal", "qty", "checkbox", "integer", "date", "combofield",
            "basedata", "basedataprop"};
        assertEquals(keys.length, columns.size());
        for (int i = 0; i < keys.length; i++) {
            ReportColumn column = (ReportColumn)columns.get(i);
            assertEquals(keys[i], column.getFieldKey());
            // Captions come from each entry's field name, which here is the key in upper case.
            assertEquals(keys[i].toUpperCase(), column.getCaption().getLocaleValue());
            assertEquals(types[i], column.getFieldType());
        }
        assertEquals(3, ((DecimalReportColumn)columns.get(1)).getScale());
        assertEquals("unit", ((DecimalReportColumn)columns.get(2)).getMeasureUnitField());
        assertEquals("yyyy-MM-dd", ((DateTimeReportColumn)columns.get(5)).getMask());
        List<ValueMapItem> items = ((ComboReportColumn)columns.get(6)).getComboItems();
        assertEquals(2, items.size());
        assertEquals("On", items.get(0).getName().getLocaleValue());
        assertEquals("2", items.get(1).getValue());
        ReportColumn g = (ReportColumn)columns.get(7);
        assertEquals("bd_customer", g.getEntityId());
        assertEquals("name", g.getDisplayProp());
        ReportColumn h = (ReportColumn)columns.get(8);
        assertEquals("g", h.getRefBasedataProp());
        assertEquals("phone", h.getDisplayProp());
    }

    /**
     * Only designed columns named in the model survive, as the same instances. They are reordered
     * by seq and overwritten with the model's caption, scale, zero display, unit, summary, hide
     * flag and display prop. The designed "note" is dropped.
     */
    @Test
    public void namedDesignedColumnsKeptWithNewFormatsOthersDropped() throws Throwable {
        MainEntityType type = register("t_designed");
        addProp(type, "qty", new QtyProp());
        addProp(type, "material", new BasedataProp()).setBaseEntityId("bd_material");
        DynamicObject model = newModel("t_designed", "1", "C");
        // "bizdate" has no property on this entity, so its param alone sets the mask; code 'A'
        // gives "yyyy-MM-dd HH:mm:ss".
        addEntry(model, 1, "bizdate", "Date", "{'fieldtype':'E','dateformatmask':'A'}");
        addEntry(model, 2, "qty", "Quantity", "{'fieldtype':'B','bigdecimalscale':4,"
            + "'zeroshow':true,'measureunitfield':'unit'}").set("showsummary", true);
        addEntry(model, 3, "material", "Material", "{'fieldtype':'G','displayprop':'number'}")
            .set("fieldunvisible", true);
        save(model);
        DecimalReportColumn qty = column(new DecimalReportColumn(), "qty");
        ReportColumn material = column(new ReportColumn(), "material");
        DateTimeReportColumn bizdate = column(new DateTimeReportColumn(), "bizdate");
        ReportColumn note = column(new ReportColumn(), "note");

        List<AbstractReportColumn> columns = getColumns(plugin("t_designed"),
            new ReportQueryParam(), qty, note, material, bizdate);

        assertEquals(Arrays.asList(bizdate, qty, material), columns);
        assertEquals("Quantity", qty.getCaption().getLocaleValue());
        assertEquals(4, qty.getScale());
        assertTrue(qty.isZeroShow());
        assertEquals("unit", qty.getMeasureUnitField());
        assertEquals(1, qty.getSummary());
        assertTrue(material.isHide());
        assertEquals("number", material.getDisplayProp());
        // The basedata entity from the registered property is still present after the model's
        // param is applied.
        assertEquals("bd_material", material.getEntityId());
        assertEquals("yyyy-MM-dd HH:mm:ss", bizdate.getMask());
        assertFalse(bizdate.isHide());
    }

    /**
     * Two failures that should write a message and leave the designed columns untouched: a
     * flexible-field property, and a param that is not JSON.
     */
    @Test
    public void unbuildableFieldSetsMessageAndKeepsDesignedColumns() throws Throwable {
        MainEntityType type = register("t_flex");
        addProp(type, "remark", new TextProp());
        addProp(type, "aux", new FlexProp());
        DynamicObject flex = newModel("t_flex", "1", "C");
        addEntry(flex, 1, "remark", "Remark", null);
        addEntry(flex, 2, "aux", "Auxiliary", null);
        save(flex);
        addProp(register("t_broken"), "remark", new TextProp());
        DynamicObject broken = newModel("t_broken", "1", "C");
        // "remark" has a text property, yet the unparsable param is still expected to produce the
        // build-error message.
        addEntry(broken, 1, "remark", "Remark", "not json");
        save(broken);

        String flexMessage = assertDesignedColumnsKept("t_flex").getMessage();
        String brokenMessage = assertDesignedColumnsKept("t_broken").getMessage();

        assertTrue(flexMessage, flexMessage.startsWith("字段[aux]Auxiliary为弹性域类型"));
        assertTrue(brokenMessage, brokenMessage.startsWith("字段[remark]Remark在构建报表列时发生错误"));
    }

    /**
     * An empty report entity, and an entity whose only models are disabled ("0") or unaudited
     * ("A"), both leave the designed columns as they were and write no message.
     */
    @Test
    public void noReportEntityOrNoEnabledAuditedModelLeavesDesignedColumns() throws Throwable {
        addProp(register("t_unused"), "remark", new TextProp());
        DynamicObject disabled = newModel("t_unused", "0", "C");
        addEntry(disabled, 1, "remark", "Disabled", null);
        save(disabled);
        DynamicObject unaudited = newModel("t_unused", "1", "A");
        addEntry(unaudited, 1, "remark", "Unaudited", null);
        save(unaudited);

        assertNull(assertDesignedColumnsKept("").getMessage());
        assertNull(assertDesignedColumnsKept("t_unused").getMessage());
    }

    /**
     * Checks which basedata entities are recorded in the custom param. The expected map holds
     * material and warehouse (each with display field "number") plus the hook's extra entry; the
     * unit column gets no entry.
     */
    @Test
    public void basedataColumnEntitiesRecordedInCustomParam() throws Throwable {
        MainEntityType type = register("t_cache");
        addProp(type, "material", new BasedataProp()).setBaseEntityId("bd_material");
        addProp(type, "unit", new UnitProp()).setBaseEntityId("bd_measureunits");
        DynamicObject model = newModel("t_cache", "1", "C");
        addEntry(model, 1, "material", "Material", null);
        addEntry(model, 2, "unit", "Unit", null);
        addEntry(model, 3, "warehouse", "Warehouse",
            "{'fieldtype':'G','entityobject':'bd_warehouse'}");
        save(model);
        ReportExtBaseQueryPlugin plugin = new ReportExtBaseQueryPlugin() {
            @Override
            public String getReportEntity(ReportQueryParam queryParam) {
                return "t_cache";
            }

            @Override
            public void setDefaultBaseDataMap(Map<String, String> entityMap, String reportEntity) {
                // The hook receives the map being built and the report entity, and the entry it
                // adds must appear in the stored result.
                entityMap.put(reportEntity + "_org_entity", "bos_org");
            }
        };
        ReportQueryParam param = new ReportQueryParam();

        getColumns(plugin, param);

        Map<String, String> expected = new HashMap<>();
        expected.put("material_entity", "bd_material");
        expected.put("material_field", "number");
        expected.put("warehouse_entity", "bd_warehouse");
        expected.put("warehouse_field", "number");
        expected.put("t_cache_org_entity", "bos_org");
        byte[] bytes =
            Base64.getDecoder().decode((String)param.getCustomParam().get("querycacheentity"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            assertEquals(expected, in.readObject());
        }
    }
}
