// Stand-in for the report platform's kd.bos.entity.report.AbstractReportColumn.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
