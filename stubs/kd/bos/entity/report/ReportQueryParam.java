// Stand-in for the report platform's kd.bos.entity.report.ReportQueryParam: one query's settings.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private String message;
    private String sortInfo;
    private final Map<String, Object> customParam = new HashMap<>();
    private final FilterInfo filter = new FilterInfo();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
