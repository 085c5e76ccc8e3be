// Stand-in for the report platform's kd.bos.entity.report.DateTimeReportColumn.
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
    private String mask;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
