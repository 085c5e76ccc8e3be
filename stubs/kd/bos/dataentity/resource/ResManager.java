// Stand-in for the report platform's kd.bos.dataentity.resource.ResManager: the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String project,
        Object... args) {
        return defaultText;
    }
}
