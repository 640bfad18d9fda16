package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's multi-language resources: the text is returned as given.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
