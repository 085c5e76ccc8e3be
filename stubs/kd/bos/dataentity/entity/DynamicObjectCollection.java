// Stand-in for the report platform's kd.bos.dataentity.entity.DynamicObjectCollection: entry rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(null);
        add(entry);
        return entry;
    }
}
