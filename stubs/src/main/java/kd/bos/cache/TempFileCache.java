package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Stand-in for the Cosmic platform's temp-file cache: keeps each file in a temp folder
 * (java.io.tmpdir/kd-tempfile/KEY/NAME) behind the URL "tempfile/KEY/NAME".
 */
public class TempFileCache {
    private static final String PREFIX = "tempfile/";

    private static Path root() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile");
    }

    /** Saves the stream as a file and gives its URL (the timeout in seconds is not enforced here). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String key = UUID.randomUUID().toString().replace("-", "");
        Path file = root().resolve(key).resolve(new File(name).getName());
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PREFIX + key + "/" + file.getFileName();
    }

    /** The file behind a URL of this cache. */
    public static Path path(String url) {
        if (url == null || !url.startsWith(PREFIX) || url.contains("..")) {
            throw new IllegalArgumentException("not a temp file url: " + url);
        }
        return root().resolve(url.substring(PREFIX.length()));
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        try {
            Path file = path(url);
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
