/*
 * Answers OS checks by substring tests on the os.name property. The property is read once and
 * lowercased with the root locale, so results don't vary with the user's language.
 */
package t3.utils;

import java.util.Locale;

/**
 * Which operating system the program runs on.
 */
public final class OsUtils {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OsUtils() {
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    public static boolean isWindows() {
        return OS_NAME.contains("windows");
    }
}
