/*
 * Holds one platform object from serial JSON, with a numeric id and optional code and name. The
 * Platform enum maps such entries to known values and tests lists of them for overlap.
 */
package shdd.android.components.activation.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformEntry {

    public enum Platform {
        ANY(1, "ANY"),
        IOS(2, "IOS"),
        ANDROID(3, "ANDROID"),
        OS_X(4, "OS_X"),
        WEB(5, "WEB"),
        WINDOWS_PHONE(6, "WINDOWS_PHONE"),
        WINDOWS(7, "WINDOWS"),
        LINUX(8, "LINUX"),;

        /**
         * A JSON entry maps to a constant only when both the id and the name match.
         */
        public final int platformId;
        private final String platformName;

        private Platform(int platformId, String platformName) {
            this.platformId = platformId;
            this.platformName = platformName;
        }

        public static Platform fromEntry(PlatformEntry entry) {
            Platform platform = null;

            for(Platform next : values()) {
                // Both id and code must match. Id 3 with code "ANDROID" gives ANDROID, but id 3
                // with code "IOS" or with no code gives null, since equals(null) is false.
                if (next.platformId == entry.id && next.platformName.equals(entry.code)) {
                    platform = next;
                    break;
                }
            }

            return platform;
        }

        /**
         * True when at least one element of some is in all. Throws IllegalArgumentException for a
         * null list, a null or empty array, or a null array element; null elements inside all are
         * allowed.
         */
        public static boolean containsAny(List<Platform> all, Platform... some) {
            boolean result = false;

            if (all == null || some == null || some.length == 0) {
                throw new IllegalArgumentException();
            }

            for(Platform platform : some) {
                if (platform == null) {
                    throw new IllegalArgumentException();
                }
            }

            for(Platform platform : some) {
                if (all.contains(platform)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    private Integer id;
    private String code;
    private String name;

    /**
     * id is required, and getInt throws when it is missing or not numeric. code and name are null
     * when absent.
     */
    public PlatformEntry(JSONObject platformJson) throws JSONException {
        id = platformJson.getInt("id");
        code = platformJson.optString("code", null);
        name = platformJson.optString("name", null);
    }

}
