/*
 * Stand-in for the host's temporary file cache (the file service behind download URLs): a saved
 * stream is kept in memory under a new download URL, and the URL reads it back.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and returns the relative download URL; the timeout is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, out.toByteArray());
        return url;
    }

    /** The saved file behind a download URL, or null. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
