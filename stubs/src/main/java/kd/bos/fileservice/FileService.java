/* Stand-in for the host's file service: files kept in memory by path. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new KDException("file not found: " + path);
        }
        return new ByteArrayInputStream(content);
    }

    /** Stores a file; the attachment stand-in keeps saved attachments here. */
    public void upload(String path, byte[] content) {
        files.put(path, content);
    }
}
