// Stand-in for the report platform's kd.bos.entity.MainEntityType: an entity and its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private String name;
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
