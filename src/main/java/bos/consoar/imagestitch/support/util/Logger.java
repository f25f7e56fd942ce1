package bos.consoar.imagestitch.support.util;

/**
 * 设置日志输出相关属性
 *
 */
public class Logger {
    /**
     * This is 12, the length of the prefix.
     */
    private static final int prefixLength = "ImageStitch_".length();

    /**
     * Builds a log tag with the app prefix, shortened to stay below 50 characters.
     */
    public static String makeTag(String str) {
        // Tags are kept under 50 characters. Names longer than 38 characters are cut to 37, giving
        // a 49-character tag.
        if (str.length() > 50 - prefixLength) {
            return "ImageStitch_" + str.substring(0, 50 - prefixLength - 1);
        }

        return "ImageStitch_" + str;
    }

    /**
     * Builds a log tag from the class's simple name.
     */
    public static String makeTag(Class cls) {
        return makeTag(cls.getSimpleName());
    }

    // Logging is disabled; messages are discarded.
    public static void log(String TAG, String message) {
    }
}
