// Stand-in for the report platform's kd.bos.entity.report.DecimalReportColumn.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private int summary;
    private boolean noDisplayScaleZero;
    private String currencyField;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
