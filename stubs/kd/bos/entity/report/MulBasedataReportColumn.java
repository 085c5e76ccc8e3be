// Stand-in for the report platform's kd.bos.entity.report.MulBasedataReportColumn.
package kd.bos.entity.report;

public class MulBasedataReportColumn extends ReportColumn {
}
