/*
 * Copies, reads, saves and removes attachments of history-model business data through the platform
 * attachment service and the bos_attachment table. queryAttachments and getAttachmentKeys find
 * which records have attachments under which attachment panel. copyAttachments then copies every
 * stored or incoming attachment of an origin record onto each copy listed in
 * HisModelAttachRelationInfo. Each copied file is put in the temp file cache and given a full temp
 * URL, and rows are added that mark cleared records for removal. recordCopyDataIdMap must fill the
 * relation's copy map before copyAttachments, and saveAttachments later writes the result per
 * bound entity.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史数据附件服务
 **/
@SdkInternal
public class HisModelAttachmentService {

    private static final Log LOGGER = LogFactory.getLog(HisModelAttachmentService.class);

    /**
     * Captures the text after "download.do?path=" up to the next "&" or the end of the string; the
     * unescaped dot in the pattern matches any character.
     */
    private static final Pattern URL_PATH_PATTERN = Pattern.compile("download.do\\?path=([^&]*)");

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile HisModelAttachmentService service = null;

    /**
     * Lazily creates a single shared instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static HisModelAttachmentService getInstance() {
        if (service == null) {
            synchronized (HisModelAttachmentService.class) {
                if (service == null) {
                    service = new HisModelAttachmentService();
                }
            }
        }
        return service;
    }

    /**
     * 处理变动单附件为客户端可读的附件
     * @param attachmentJson 业务数据的附件对象
     * @param pkId 业务数据的主键
     */
    public Map<String, Object> handleChangeOpAttachments(String attachmentJson, Long pkId) {
        // An empty or null JSON string yields null rather than an empty map, so callers must
        // null-check.
        if (HRStringUtils.isNotEmpty(attachmentJson)) {
            Map<String, Object> attachmentMap = SerializationUtils.fromJsonString(attachmentJson, Map.class);
            // 设置业务数据ID
            attachmentMap.put("PkId", String.valueOf(pkId));
            // Expects an "AttachmentInfo" map of attachment panel key to a list of attachment
            // maps; each map is edited in place, so the returned map holds the converted values.
            Map<String, Object> attachmentInfo = (Map<String, Object>) attachmentMap.get("AttachmentInfo");
            attachmentInfo.forEach((attachmentKey, attachments) -> {
                List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) attachments;
                for (Map<String, Object> attachInfoMap : attachmentList) {
                    attachInfoMap.put("billPkId", String.valueOf(pkId));
                    // createtimestr is parsed to epoch milliseconds and written to both createdate
                    // and uploadTime; lastModified is converted only when it is a non-empty string
                    // and createtimestr is present.
                    String createTimeStr = (String) attachInfoMap.get("createtimestr");
                    Object lastModified = attachInfoMap.get("lastModified");
                    if (HRStringUtils.isNotEmpty(createTimeStr)) {
                        try {
                            Date createTime = HRDateTimeUtils.parseDate(createTimeStr);
                            attachInfoMap.put("createdate", createTime.getTime());
                            attachInfoMap.put("uploadTime", createTime.getTime());
                            if (lastModified instanceof String && HRStringUtils.isNotEmpty((String) lastModified)) {
                                attachInfoMap.put("lastModified", HRDateTimeUtils.parseDate((String) lastModified).getTime());
                            }
                        } catch (ParseException exception) {
                            LOGGER.error("HisModelAttachmentService handleChangeOpAttachments error:", exception);
                        }
                    }
                }
            });
            return attachmentMap;
        } else {
            return null;
        }
    }


    /**
     * Records that newCopyData was copied from originData, keyed by the origin id, so
     * copyAttachments can later give each copy the origin's attachments.
     */
    public void recordCopyDataIdMap(DynamicObject originData, DynamicObject newCopyData, HisModelAttachRelationInfo attachRelationInfo) {
        long originDataId = originData.getLong("id");
        // getOrDefault returns the existing set when present, which is mutated in place;
        // putIfAbsent below then only stores the new set when the origin id had none. Duplicate
        // copy ids collapse in the set.
        Set<Long> newCopyIds = attachRelationInfo.getCopyDataIdMap().getOrDefault(originDataId, Sets.newHashSetWithExpectedSize(16));
        newCopyIds.add(newCopyData.getLong("id"));
        attachRelationInfo.getCopyDataIdMap().putIfAbsent(originDataId, newCopyIds);
    }


    /**
     * 查询数据中的附件
     * @param entityNumber 实体编码
     * @param attachKeys 附件控件标识
     * @param ids 业务数据ID
     * @return 附件列表
     */
    public List<HisModelAttachInfo> queryAttachments(String entityNumber, Set<String> attachKeys, Set<Long> ids) {
        // Both checks below run before any query, so an empty entity number or id set always
        // throws instead of returning an empty list.
        List<HisModelAttachInfo> hisModelAttachInfos = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空。",
                    "HisModelAttachmentService_1", "hrmp-hbp-business", new Object[0]));
        }
        if (ids == null || ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据id不能为空。",
                    "HisModelAttachmentService_2", "hrmp-hbp-business", new Object[0]));
        }

        // Reads raw rows of bos_attachment: finterid is the business data id and fattachmentpanel
        // the attachment panel key.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");

        Map<String, List<Long>> hasAttachmentsIdMap = Maps.newHashMapWithExpectedSize(16);

        List<String> idStrList = ids.stream().map(String::valueOf).collect(Collectors.toList());

        // A null key set is treated like an empty one, meaning all panels of the entity.
        if (attachKeys == null) {
            attachKeys = Sets.newHashSetWithExpectedSize(16);
        }

        DynamicObject[] attachmentKeyDys;
        // 如果附件标识为空，只按照业务数据ID查询
        if (attachKeys.isEmpty()) {
            attachmentKeyDys = helper.queryOriginalArray("finterid, fattachmentpanel",
                    new QFilter[]{new QFilter("finterid", "in", idStrList),
                            new QFilter("fbilltype", "=", entityNumber)});
        } else {
            attachmentKeyDys = helper.queryOriginalArray("finterid, fattachmentpanel",
                    new QFilter[]{new QFilter("finterid", "in", idStrList),
                            new QFilter("fattachmentpanel", "in", attachKeys),
                            new QFilter("fbilltype", "=", entityNumber)});
        }

        // Groups rows by panel key; a record with several files under one panel appears several
        // times in its id list, e.g. two files on record 5 give [5, 5].
        Map<String, List<DynamicObject>> attachmentDyMap = Arrays.stream(attachmentKeyDys)
                .collect(Collectors.groupingBy(dy -> dy.getString("fattachmentpanel")));

        attachmentDyMap.forEach((key, attachmentDys) -> hasAttachmentsIdMap.put(key,
                attachmentDys.stream().map(dy -> dy.getLong("finterid")).collect(Collectors.toList())));


        // No rows means no attachments, so no call to the attachment service is made.
        if (hasAttachmentsIdMap.isEmpty()) { // 如果没有附件直接返回
            return hisModelAttachInfos;
        }


        // 如果附件标识为空，则所有有附件的标识都要保存
        if (attachKeys.isEmpty()) {
            attachKeys.addAll(hasAttachmentsIdMap.keySet());
        }

        // One attachment-service call per panel; the result map is keyed by the data id as a
        // string, which is parsed back to a long.
        hasAttachmentsIdMap.forEach((attachKey, dataIds) -> {
            Map<String, List<Map<String, Object>>> attachmentsMap = AttachmentServiceHelper.getAttachments(
                    entityNumber, dataIds.toArray(new Object[0]), attachKey, true);
            attachmentsMap.forEach((idStr, attachments) -> {
                HisModelAttachInfo attachInfo = new HisModelAttachInfo();
                attachInfo.setId(Long.parseLong(idStr));
                attachInfo.setAttachKey(attachKey);
                attachInfo.setBindEntityNumber(entityNumber);
                attachInfo.setAttachments(attachments);
                hisModelAttachInfos.add(attachInfo);
            });
        });
        return hisModelAttachInfos;
    }


    /**
     * 复制附件到临时目录返回url的形式，页面可以显示附件
     * @param entityNumber 实体编码
     * @param hisModelAttachInfoList 附件信息列表
     * @param attachRelationInfo 关联数据信息
     * @return 复制后的附件
     */
    public List<HisModelAttachInfo> copyAttachments(String entityNumber,
                                                    List<HisModelAttachInfo> hisModelAttachInfoList,
                                                    HisModelAttachRelationInfo attachRelationInfo) {
        List<HisModelAttachInfo> hisModelAttachInfos = Lists.newArrayListWithCapacity(10);
        // Copying is only meaningful when recordCopyDataIdMap has registered at least one
        // origin-to-copy pair.
        if (attachRelationInfo == null || attachRelationInfo.getCopyDataIdMap().isEmpty()) {
            return hisModelAttachInfos;
        }

        Map<String, List<HisModelAttachInfo>> newAttachInfoMap = Maps.newHashMapWithExpectedSize(16);
        if (hisModelAttachInfoList != null) {
            // Incoming entries without a bound entity default to the form entity, are passed
            // through to the result unchanged, and are grouped by panel so they can replace stored
            // attachments below.
            hisModelAttachInfoList.stream().filter(info -> HRStringUtils.isEmpty(info.getBindEntityNumber()))
                    .forEach(info -> info.setBindEntityNumber(entityNumber));
            hisModelAttachInfos.addAll(hisModelAttachInfoList);
            newAttachInfoMap = hisModelAttachInfoList.stream()
                    .collect(Collectors.groupingBy(HisModelAttachInfo::getAttachKey));
        }

        // 获取的附件附件控件对应实体编码集合
        Map<String, List<Long>> hasAttachmentsIdMap = Maps.newHashMapWithExpectedSize(16);
        // Fills hasAttachmentsIdMap with panel key to origin ids that have stored attachments, and
        // returns panel key to the entity number the panel binds to.
        Map<String, String> attachmentKeyMap = this.getAttachmentKeys(entityNumber,
                attachRelationInfo.getCopyDataIdMap().keySet(), hasAttachmentsIdMap);

        // 如果没有附件直接返回
        if (attachmentKeyMap.isEmpty()) {
            return hisModelAttachInfos;
        }

        // 如为已删除的附件添加移除信息
        if (hasAttachmentsIdMap.isEmpty()) {
            this.setRemoveAttachmentsInfo(attachRelationInfo, hisModelAttachInfos, attachmentKeyMap);
            return hisModelAttachInfos;
        }

        for (Map.Entry<String, String> attachmentKeyEntry : attachmentKeyMap.entrySet()) {
            String attachKey = attachmentKeyEntry.getKey();
            String bindEntityNumber = attachmentKeyEntry.getValue();
            // Panels with no stored attachments are skipped entirely, so incoming entries for such
            // panels are not copied to the copies.
            List<Long> hasAttachmentsIds = hasAttachmentsIdMap.get(attachKey);
            // 如果该单据的附件数据为空，则不进行处理
            if (hasAttachmentsIds == null || hasAttachmentsIds.isEmpty()) {
                continue;
            }

            // 获取有附件的附件控件标识对应的附件
            Map<String, List<Map<String, Object>>> attachmentsMap = AttachmentServiceHelper.getAttachments(
                    bindEntityNumber, hasAttachmentsIds.toArray(new Object[0]), attachKey, true);

            // 该单据的附件是new状态的根据，数据ID合并到已有的附件
            List<HisModelAttachInfo> attachInfos = newAttachInfoMap.get(attachKey);
            if (attachInfos != null) {
                // toMap throws IllegalStateException if two incoming entries share the same panel
                // and data id.
                Map<String, List<Map<String, Object>>> newAttachInfosMap = attachInfos.stream()
                        .collect(Collectors.toMap(info -> String.valueOf(info.getId()),
                                HisModelAttachInfo::getAttachments));
                // putAll overwrites the stored attachments of a data id with the incoming list for
                // that id, so the incoming version is what gets copied.
                attachmentsMap.putAll(newAttachInfosMap);
            }

            // 复制新的附件信息
            this.copyNewAttachments(attachmentsMap, attachRelationInfo, hisModelAttachInfos, attachKey,
                    bindEntityNumber);
        }

        // 如为已删除的附件添加移除信息
        this.setRemoveAttachmentsInfo(attachRelationInfo, hisModelAttachInfos, attachmentKeyMap);

        return hisModelAttachInfos;
    }


    /**
     * 复制新的附件信息
     * @param attachmentsMap 已有附件数据
     * @param attachRelationInfo 关联数据信息
     * @param hisModelAttachInfos 附件信息列表
     * @param attachKey 附件控件标识
     * @param entityNumber 编码
     */
    private void copyNewAttachments(Map<String, List<Map<String, Object>>> attachmentsMap,
                                    HisModelAttachRelationInfo attachRelationInfo,
                                    List<HisModelAttachInfo> hisModelAttachInfos,
                                    String attachKey,
                                    String entityNumber) {
        attachmentsMap.forEach((idStr, attachments) -> {
            // The string key is parsed back to the origin id; ids with no registered copies are
            // ignored.
            Set<Long> copyDyIds = attachRelationInfo.getCopyDataIdMap().get(Long.parseLong(idStr));
            // 如果没有复制数据不做处理
            if (copyDyIds == null) {
                return;
            }
            // 为每个复制数据新增一个附件
            for (Long copyDyId : copyDyIds) {
                // Each copy gets its own temp files and uids; e.g. one origin with copies 11 and
                // 12 adds two entries with identical names but separate URLs.
                HisModelAttachInfo newCopyAttachmentInfo = this.copyAttachment(entityNumber, attachKey, copyDyId, attachments);
                hisModelAttachInfos.add(newCopyAttachmentInfo);
            }
        });
    }

    /**
     * 复制附件到临时目录
     * @param entityNumber 实体编码
     * @param attachKey 附件控件标识
     * @param copyDyId 当前数据ID
     * @param attachments 复制数据的附件集合
     * @return 复制数据的附件
     */
    public HisModelAttachInfo copyAttachment(String entityNumber, String attachKey,
                                       Long copyDyId, List<Map<String, Object>> attachments) {

        // Builds a fresh map per attachment instead of copying the source map, so only the listed
        // fields are carried over.
        List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            // 构建新的附件信息
            Map<String, Object> newAttachment = new HashMap<>(16);
            String url = (String) attachment.get("url");
            String name = (String) attachment.get("name");

            // 解码并处理url中的附件路径
            url = getPathUrl(url);
            // The decoded path is read from the attachment file service and re-exposed as a temp
            // URL, so the copy does not point at the origin's stored file.
            newAttachment.put("url", saveAsTempFile(url, name));
            // A new uid keeps the copy distinct from the source attachment.
            newAttachment.put("uid", AttachmentServiceHelper.generateUid());
            newAttachment.put("name", name);
            newAttachment.put("size", attachment.get("size"));
            newAttachment.put("status", attachment.get("status"));
            newAttachment.put("entityNum", entityNumber);
            // 数据ID需替换为新的数据ID
            newAttachment.put("billPkId", copyDyId);
            // createdate must already be a Long here; the cast throws ClassCastException for any
            // other type.
            Long createDate = (Long) attachment.get("createdate");
            newAttachment.put("createdate", createDate);
            newAttachment.put("uploadTime", createDate);
            // lastModified is expected as a Date or null here and is stored as epoch milliseconds.
            Date lastModified = (Date) attachment.get("lastModified");
            if (lastModified != null) {// 最后修改时间可能为空
                newAttachment.put("lastModified", lastModified.getTime());
            }
            newAttachment.put("createUserId", attachment.get("createUserId"));
            newAttachments.add(newAttachment);
        }

        // One info is returned per copy id holding all of that panel's attachments.
        HisModelAttachInfo attachInfo = new HisModelAttachInfo();
        attachInfo.setId(copyDyId);
        attachInfo.setAttachKey(attachKey);
        attachInfo.setBindEntityNumber(entityNumber);
        attachInfo.setAttachments(newAttachments);

        return attachInfo;
    }

    /**
     * 如为已删除的附件添加移除信息
     * @param attachRelationInfo 关联数据信息
     * @param hisModelAttachInfos 附件信息列表
     * @param attachmentKeyMap 附件控件对应实体编码集合
     */
    private void setRemoveAttachmentsInfo(HisModelAttachRelationInfo attachRelationInfo,
                                          List<HisModelAttachInfo> hisModelAttachInfos,
                                          Map<String, String> attachmentKeyMap) {
        // Adds one removal entry per distinct bound entity per cleared id; e.g. panels bound to
        // two entities and three cleared ids give six entries.
        List<Long> clearAttachmentDataIds = attachRelationInfo.getClearAttachmentDataIds();
        if (clearAttachmentDataIds != null && !clearAttachmentDataIds.isEmpty()) {
            // distinct avoids duplicate removals when several panels bind to the same entity.
            attachmentKeyMap.values().stream().distinct().forEach(bindEntityNumber -> {
                for (Long clearAttachmentDataId : clearAttachmentDataIds) {
                    HisModelAttachInfo removeAttachInfo = new HisModelAttachInfo();
                    removeAttachInfo.setBindEntityNumber(bindEntityNumber);
                    removeAttachInfo.setId(clearAttachmentDataId);
                    removeAttachInfo.setRemove(true);
                    hisModelAttachInfos.add(removeAttachInfo);
                }
            });

        }
    }

    /**
     * 获取复制的附件数据
     * @param entityNumber 实体编码
     * @param ids 数据ID
     * @param hasAttachmentsIdMap 需复制附件的数据ID集合(附件标识,数据ID集合)
     */
    public Map<String, String> getAttachmentKeys(String entityNumber, Collection<Long> ids,
                                                 Map<String, List<Long>> hasAttachmentsIdMap) {
        // 附件控件对应实体编码集合（附件标识,所属附件实体编码）
        Map<String, String> attachmentKeyMap = Maps.newHashMapWithExpectedSize(16);

        // Loads the runtime form metadata of the entity to discover its attachment panels.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);

        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp<?> item : items) {
            // Only attachment panel controls count; all other controls are ignored.
            if (item instanceof AttachmentPanelAp) {
                String key = item.getKey();
                String entityId = ((AttachmentPanelAp) item).getEntityId();
                //系统平台附件没有数据实体
                if (HRStringUtils.isEmpty(entityId)) {
                    attachmentKeyMap.put(key, entityNumber);
                    continue;
                }
                // 获取附件控件绑定实体的编码
                String bindEntityNumber = MetadataDao.getNumberById(entityId);
                // A panel bound to a data entity stores attachments under that entity's number,
                // which may differ from the form's number.
                attachmentKeyMap.put(key, bindEntityNumber);
            }
        }

        // 如果没有附件直接返回
        if (attachmentKeyMap.isEmpty()) {
            return attachmentKeyMap;
        }

        // hasAttachmentsIdMap is an output parameter: entries are only added, never cleared, so
        // callers pass an empty map.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");

        List<String> idStrList = ids.stream().map(String::valueOf).collect(Collectors.toList());

        // Filters on the bound entity numbers of all panels together; the ids are compared as
        // strings.
        DynamicObject[] attachmentKeyDys = helper.queryOriginalArray("finterid, fattachmentpanel",
                new QFilter[]{new QFilter("finterid", "in", idStrList),
                        new QFilter("fbilltype", "in", attachmentKeyMap.values())});


        // Records with no attachments produce no row, so their panels get no entry in
        // hasAttachmentsIdMap.
        Map<String, List<DynamicObject>> attachmentDyMap = Arrays.stream(attachmentKeyDys)
                .collect(Collectors.groupingBy(dy -> dy.getString("fattachmentpanel")));

        // A panel key found in the table but not on the form still gets an entry here, though
        // copyAttachments iterates only the form's panels.
        attachmentDyMap.forEach((key, attachmentDys) -> hasAttachmentsIdMap.put(key,
                attachmentDys.stream().map(dy -> dy.getLong("finterid")).collect(Collectors.toList())));
        return attachmentKeyMap;
    }


    /**
     * Writes attachment infos back through the attachment service, grouped by bound entity.
     */
    public void saveAttachments(String entityNumber, List<HisModelAttachInfo> attachmentInfos) {
        // A non-empty list is required past this point; an empty one does nothing.
        if (attachmentInfos.isEmpty()) {
            return;
        }

        // Entries without a bound entity default to the given entity, which also keeps the
        // groupingBy key below from being null.
        for (HisModelAttachInfo attachmentInfo : attachmentInfos) {
            if (HRStringUtils.isEmpty(attachmentInfo.getBindEntityNumber())) {
                attachmentInfo.setBindEntityNumber(entityNumber);
            }
        }

        // Each bound entity is saved against the id of the app that owns it.
        Map<String, List<HisModelAttachInfo>> attachInfoMap = attachmentInfos.stream()
                .collect(Collectors.groupingBy(HisModelAttachInfo::getBindEntityNumber));

        attachInfoMap.forEach((bindEntityNumber, attachInfos) -> {
            String bizAppNumber = EntityMetadataCache.getBizAppNumber(bindEntityNumber);

            AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
            String appId = appInfoByNumber.getAppId();


            // Removal entries are removed first via batchRemove and then dropped from the group,
            // so they are never saved as attachments.
            List<Object> removeIds = attachInfos.stream()
                    .filter(item -> item.getRemove() != null && item.getRemove())
                    .map(HisModelAttachInfo::getId)
                    .collect(Collectors.toList());
            if (!removeIds.isEmpty()) {
                AttachmentServiceHelper.batchRemove(bindEntityNumber, removeIds);
            }
            // removeIf edits the list built by groupingBy, not the caller's list.
            attachInfos.removeIf(item -> item.getRemove() != null && item.getRemove());

            // Groups the remaining entries by data id so all panels of one record are saved in one
            // call.
            Map<Long, List<HisModelAttachInfo>> attachmentMap = attachInfos.stream()
                    .collect(Collectors.groupingBy(HisModelAttachInfo::getId));

            // If two entries share a panel key for the same id, the later one replaces the earlier
            // in the map.
            attachmentMap.forEach((id, attachments) -> {
                Map<String, Object> attachmentInfoMap = Maps.newHashMapWithExpectedSize(16);
                for (HisModelAttachInfo attachment : attachments) {
                    attachmentInfoMap.put(attachment.getAttachKey(), attachment.getAttachments());
                }
                // Saves the panel-to-attachments map of one record as temp attachments under the
                // bound entity and app id.
                AttachmentServiceHelper.saveTempAttachments(bindEntityNumber, id, appId, attachmentInfoMap);
            });
        });
    }

    /**
     * 将附件保存到临时文件缓存
     * @param url 附件路径，取其中download.do?path=后的路径读取文件
     * @param name 附件名称
     * @return 拼接上下文地址后的临时文件链接
     */
    public String saveAsTempFile(String url, String name) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 截取url中的path路径
        Matcher matcher = URL_PATH_PATTERN.matcher(url);
        // When the URL has no download path the path stays empty and is still passed to the file
        // service.
        String path = "";
        if (matcher.find()) {
            path = matcher.group(1);
        }
        // Only the first match is used; the "&" stop in the pattern drops any further query
        // parameters.
        InputStream inputStream = fileService.getInputStream(path);
        // The file is stored in the temp file cache under the original name, which returns a
        // relative URL.
        String tempUrl;
        try {
            tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    LOGGER.error(exception);
                }
            }
        }

        // Prefers the client's full context path and falls back to the domain context URL when it
        // is empty.
        String address = RequestContext.get().getClientFullContextPath();
        // 没有客户端上下文地址时使用域名上下文地址
        if (HRStringUtils.isEmpty(address)) {
            address = UrlService.getDomainContextUrl();
        }
        // Ensures exactly one slash joins the address and the relative temp URL, e.g. "ctx" and
        // "tempfile/x" give "ctx/tempfile/x".
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }


    /**
     * 解码并处理附件url中的路径
     * @param url 获取到的url
     * @return 处理路径后的url
     */
    public String getPathUrl(String url) {
        // Splits at the first "path=" so only the path part is decoded; the prefix keeps its
        // original encoding.
        String beforePath = StringUtils.substringBefore(url, "path=");
        String path = StringUtils.substringAfter(url, "path=");
        try {
            // URL decoding turns escapes such as %2F back into "/", so the path can be normalised
            // by FilePathUtil.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            // On a decode failure the path is still used in its undecoded form.
            LOGGER.error(exception);
        }
        // Rebuilds the URL with the processed path, so saveAsTempFile's pattern still finds
        // "download.do?path=" when the prefix contains it.
        return beforePath + "path=" + FilePathUtil.dealPath(path, "attach");
    }
}
