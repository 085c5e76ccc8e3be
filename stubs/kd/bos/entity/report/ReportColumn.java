// Stand-in for the report platform's kd.bos.entity.report.ReportColumn: one column of the grid.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private LocaleString caption;
    private boolean hide;
    private String entityId;
    private String refBasedataProp;
    private String displayProp;
    private DynamicProperty fieldProperty;
    private boolean zeroShow;
    private int scale;
    private String measureUnitField;
    private int checkBoxReportShowStyle;
    private ColumnStyle style;

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataProp,
        String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedataprop");
        column.refBasedataProp = refBasedataProp;
        column.setDisplayProp(displayProp);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
