/*
 * Holds shared string constants: the API server base URL and its endpoint paths, a file-type
 * label, keys for intent extras and bundles, the file server URL, and preference names.
 */
package ai.belvivia.android.utils;

public class Constants {
    public static final String SERVER_BASE_URL = "https://api-server.example";

    /**
     * These paths are appended to SERVER_BASE_URL; for example, FEED_API gives SERVER_BASE_URL +
     * "/feed".
     */
    public static final String SIGN_UP_API = "/sign_up";
    public static final String UPLOAD_API = "/upload";
    public static final String SWAP_API = "/hairswap";
    public static final String DREA_SCAN_API = "/Drea_scanface";
    public static final String FEED_API = "/feed";

    public static final String FILE_TYPE_IMAGE = "image";

    public static final String KEY_USER = "user";
    public static final String KEY_POST = "post";
    public static final String KEY_POST_ID = "postID";
    public static final String KEY_ACTIVITY_FOR_RESULT = "startedForResult";

    public static final String FILE_SERVER_BASE_URL =
            "https://www.pythonanywhere.com/user/exampleuser/files";

    /**
     * These names are keys for preference values.
     */
    public static final String PREF_FIRST_USE = "firstUse";
    public static final String PREF_SHOW_SWAP_ROOM_MESSAGE = "showSwapRoomMessage";
}
