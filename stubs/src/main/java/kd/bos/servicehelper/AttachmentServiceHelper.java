/*
 * Stand-in for the host's attachment service. Attachments are rows of bos_attachment (bill type,
 * data id, attachment panel, file name and path) in the in-memory store; their files live in the
 * attachment file service and are served as ".../download.do?path=<path>" urls. Saving takes the
 * files named by temp-file urls out of the temp file cache.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static String generateUid() {
        return "rc-upload-" + UUID.randomUUID();
    }

    /** The attachments of the given data ids in one panel, keyed by the data id's string. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachKey);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter[] filters = {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fattachmentpanel", "=", attachKey)};
        for (DynamicObject row : MemoryStore.load(ENTITY, filters, "fcreatetime", 0, -1)) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", row.getString("fuid"));
            attachment.put("name", row.getString("fname"));
            attachment.put("url", UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + row.getString("fpath"));
            attachment.put("size", row.getLong("fsize"));
            attachment.put("status", row.getString("fstatus"));
            attachment.put("createdate", row.getLong("fcreatetime"));
            attachment.put("lastModified", row.getDate("fmodifytime"));
            attachment.put("createUserId", row.getLong("fcreatemen"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Saves the attachments of one data id, by panel key: each attachment's temp-file url is read
     * from the temp file cache and stored in the attachment file service. The panel's earlier
     * attachments are replaced.
     */
    public static void saveTempAttachments(String formId, Long pkId, String appId, Map<String, Object> attachmentInfo) {
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            remove(new QFilter[]{new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                    new QFilter("fattachmentpanel", "=", panel.getKey())});
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) panel.getValue();
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> attachment : attachments) {
                String name = (String) attachment.get("name");
                String path = "/" + RequestContext.get().getTenantId() + "/" + appId + "/" + formId + "/" + UUID.randomUUID() + "/" + name;
                FileServiceFactory.getAttachmentFileService().upload(path,
                        CacheFactory.getCommonCacheFactory().getTempFileCache().getContent((String) attachment.get("url")));
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
                row.set("fbilltype", formId);
                row.set("finterid", String.valueOf(pkId));
                row.set("fattachmentpanel", panel.getKey());
                row.set("fuid", attachment.get("uid") == null ? generateUid() : attachment.get("uid"));
                row.set("fname", name);
                row.set("fpath", path);
                row.set("fsize", attachment.get("size"));
                row.set("fstatus", attachment.get("status") == null ? "success" : attachment.get("status"));
                row.set("fcreatetime", attachment.get("createdate") == null ? System.currentTimeMillis() : attachment.get("createdate"));
                row.set("fmodifytime", new Date());
                row.set("fcreatemen", RequestContext.get().getCurrUserId());
                rows.add(row);
            }
            MemoryStore.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Removes every attachment of the given data ids of the form. */
    public static void batchRemove(String formId, List<Object> pkIds) {
        List<String> ids = new ArrayList<>();
        for (Object pkId : pkIds) {
            ids.add(String.valueOf(pkId));
        }
        remove(new QFilter[]{new QFilter("fbilltype", "=", formId), new QFilter("finterid", "in", ids)});
    }

    private static void remove(QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : MemoryStore.load(ENTITY, filters, null, 0, -1)) {
            pks.add(row.getPkValue());
        }
        MemoryStore.delete(ENTITY, pks);
    }
}
