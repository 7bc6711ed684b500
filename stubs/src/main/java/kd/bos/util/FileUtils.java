package kd.bos.util;

/** Stand-in for the Cosmic platform's file helpers: a path cleaned of characters that would break out of it. */
public class FileUtils {
    public static String cleanString(String path) {
        return path == null ? null : path.replace("\u0000", "").replace("..", "");
    }
}
