// Stand-in for the host platform: multi-language text lookup; gives back the given text. Written from this project's calls.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {}

    /**
     * The key and project are never read, so no translation is looked up; on the platform they
     * pick the text for the current user's language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 || text == null ? text : String.format(text, args);
    }
}
