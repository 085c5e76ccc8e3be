// Stand-in for the report platform's kd.bos.entity.report.TimeReportColumn.
package kd.bos.entity.report;

public class TimeReportColumn extends ReportColumn {
}
