// Stand-in for the report platform's kd.bos.orm.query.QFilter: a condition on one property.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> andFilters = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Adds a condition that must hold too.
     */
    public QFilter and(QFilter filter) {
        andFilters.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getAndFilters() {
        return andFilters;
    }
}
