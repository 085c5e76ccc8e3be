// Stand-in for the report platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads what
// SaveServiceHelper saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * The first saved object of the entity that meets every "=" filter, and-ed ones included.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties,
        QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        for (QFilter filter : filters) {
            all.add(filter);
            all.addAll(filter.getAndFilters());
        }
        for (DynamicObject object : SaveServiceHelper.SAVED) {
            if (entityName.equals(object.getEntityName())
                && all.stream().allMatch(filter -> meets(object, filter))) {
                return object;
            }
        }
        return null;
    }

    private static boolean meets(DynamicObject object, QFilter filter) {
        // Any operator but "=" throws here, while the platform also supports others such as ">"
        // and "in". The selectProperties argument is ignored, so whole objects return.
        if (!"=".equals(filter.getCP())) {
            throw new UnsupportedOperationException("Operator " + filter.getCP());
        }
        return Objects.equals(object.get(filter.getProperty()), filter.getValue());
    }
}
