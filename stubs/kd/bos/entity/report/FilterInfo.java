// Stand-in for the report platform's kd.bos.entity.report.FilterInfo: the report's filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<QFilter> headFilters = new ArrayList<>();

    /**
     * The filters that the grid's column headers set.
     */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
