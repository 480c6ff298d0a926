/* Stand-in for the host's temporary file cache: files kept in memory, addressed by a temp url. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the content and returns "tempfile/download.do?configKey=redis.serversForCache&id=<id>&name=<name>"; timeout is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = "tempfile-" + UUID.randomUUID();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            files.put(id, out.toByteArray());
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
        return "tempfile/download.do?configKey=redis.serversForCache&id=" + id + "&name=" + name;
    }

    /** The content behind a temp url (or its id); the attachment stand-in reads uploads from here. */
    public byte[] getContent(String url) {
        String id = url.contains("&id=") ? url.substring(url.indexOf("&id=") + 4).split("&")[0] : url;
        byte[] content = files.get(id);
        if (content == null) {
            throw new KDException("temp file not found: " + url);
        }
        return content;
    }

    /** The saved file behind a download url, as a stream. */
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(getContent(url));
    }
}
