// Stand-in for the report platform's kd.bos.entity.report.MulComboReportColumn.
package kd.bos.entity.report;

public class MulComboReportColumn extends ReportColumn {
}
