// Stand-in for the report platform's kd.bos.servicehelper.operation.SaveServiceHelper: saves in
// memory.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    /**
     * Every object saved, in the order saved; BusinessDataServiceHelper loads from it.
     */
    public static final List<DynamicObject> SAVED = new ArrayList<>();

    public static void save(DynamicObject[] objects) {
        SAVED.addAll(Arrays.asList(objects));
    }
}
