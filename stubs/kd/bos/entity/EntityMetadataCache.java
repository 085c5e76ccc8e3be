// Stand-in for the report platform's kd.bos.entity.EntityMetadataCache: the registered entities.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.get(name);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
