/* Stand-in for the host platform's ResManager: gives back the text it is handed (one language only). */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
