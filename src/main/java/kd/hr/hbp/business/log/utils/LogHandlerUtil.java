/*
 * Builds change-log records for business entities by comparing each saved DynamicObject with its
 * earlier state, and writes them in batches. buildModifyContent finds each object's earlier
 * version, either from the supplied array or by reloading it from the database. buildEntityContent
 * then walks main fields, attachment fields, multi-select basedata fields, entry rows (recursively
 * through buildSubEntry and handleSubEntity) and attachment-panel files, collecting
 * LogFieldModifyInfo values into a tree of LogEntityModifyInfo. Field values are rendered as
 * display strings by getPropertyValue and its helpers, then passed through privacy
 * desensitization. The resulting map, keyed by primary key string, goes to writeLog, which builds
 * one row per non-empty entry with a caller-supplied function and inserts the batch through
 * LogORM.
 */
package kd.hr.hbp.business.log.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.log.AttachmentLogInfo;
import kd.hr.hbp.business.log.LogEntityModifyInfo;
import kd.hr.hbp.business.log.LogFieldModifyInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 变更日志处理类
 */
public class LogHandlerUtil {

    /**
     * Shared logger for exceptions this class swallows: errors in writeLog and entry-sequence
     * lookup, and warnings in getPropertyValue and parseDirtyPropByState.
     */
    private static final Log LOG = LogFactory.getLog(LogHandlerUtil.class);

    /**
     * 写入日志
     *
     * @param logEntityNumber
     *            日志表实体的number
     * @param modifyInfoMap
     *            构建的ModifyContent
     * @param function
     *            构建器
     */
    public static void writeLog(String logEntityNumber, Map<String, LogEntityModifyInfo> modifyInfoMap,
        BiFunction<DynamicObject, String, DynamicObject> function) {
        // The whole body is wrapped, so a failure in id generation, the builder function or the
        // insert is only logged by its message. writeLog then returns normally, and callers cannot
        // tell that rows were lost.
        try {
            // The capacity comes from the map size, but skipped entries make the final list
            // smaller.
            ArrayList<DynamicObject> logDyList = Lists.newArrayListWithExpectedSize(modifyInfoMap.size());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(logEntityNumber);
            // One timestamp is taken for the whole batch, so every row written by one call carries
            // the same opdate.
            final Date now = TimeServiceHelper.now();
            // Ids are generated in one request for the full map size, while index advances only
            // for rows actually written. Skipped entries therefore leave trailing ids unused, but
            // ids[index] can never go out of bounds.
            final long[] ids = ORM.create().genLongIds(logEntityNumber, modifyInfoMap.size());
            int index = 0;

            for (Map.Entry<String, LogEntityModifyInfo> entry : modifyInfoMap.entrySet()) {
                LogEntityModifyInfo entityModifyInfo = entry.getValue();
                // buildModifyContent puts an entry for every object even when nothing changed.
                // This check is what keeps such empty entries out of the log table.
                if (entityModifyInfo == null || entityModifyInfo.isEmpty()) {
                    continue;
                }
                // The common columns are filled before the builder runs, so the builder receives a
                // row that already has id, user, operation and date. Whatever the builder returns
                // is what gets inserted.
                DynamicObject logDy = new DynamicObject(dataEntityType);
                logDy.set("id", ids[index]);
                logDy.set("username", RequestContext.get().getUserName());
                logDy.set("opname", entityModifyInfo.getOperationKey());
                logDy.set("opdate", now);
                // The map key, which is the primary key string from the build methods, is handed
                // to the builder so it can link the row to its business record.
                logDyList.add(function.apply(logDy, entry.getKey()));
                index++;
            }

            LogORM logORM = LogORM.create();
            // All rows go in a single insert call. If every entry was skipped, an empty list is
            // still passed.
            logORM.insert(logDyList);
        } catch (Exception exception) {
            LOG.error(exception.getMessage());
        }
    }

    /**
     * 查询变更日志
     * 
     * @param entityName
     *            日志实体的number
     * @param selectFields
     *            selectFields
     * @param filters
     *            query filter
     * @param limit
     *            limit
     * @param offset
     *            offset
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryLog(String entityName, String selectFields, QFilter[] filters,
        int limit, int offset) {
        // Delegates straight to LogORM without adding filters or ordering. limit and offset keep
        // whatever meaning LogORM.query gives them.
        return LogORM.create().query(entityName, selectFields, filters, limit, offset);
    }

    /**
     * 构建新增和删除时主表变更内容
     *
     * @param operationKey
     *            操作key
     * @param pkId
     *            单据主键值
     * @param changeInfo
     *            修改字段信息
     * @return Map
     */
    public static Map<String, LogEntityModifyInfo>
        buildModifyContentOfMainField(String operationKey, Long pkId,
            Map<IDataEntityProperty, AbstractMap.SimpleEntry<String, String>> changeInfo) {
        // The returned map holds at most one entry, keyed by the primary key string.
        Map<String, LogEntityModifyInfo> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        LogEntityModifyInfo mainModifyInfo = new LogEntityModifyInfo();
        // pkId must not be null, because toString is called on it here and again for the map key.
        mainModifyInfo.setKeyID(pkId.toString());
        mainModifyInfo.setOperationKey(operationKey);
        // Unlike buildModifyContent, the flag here is the raw operation key and is not derived
        // from the object's state.
        mainModifyInfo.setFlag(operationKey);
        for (Map.Entry<IDataEntityProperty, AbstractMap.SimpleEntry<String, String>> entry : changeInfo.entrySet()) {
            // Only pairs whose two strings differ are recorded, and two nulls count as equal. For
            // example, ("A","A") is skipped while (null,"B") is kept. The entry's key goes in the
            // position other callers use for the old value, and its value in the new-value
            // position.
            if (!Objects.equals(entry.getValue().getKey(), entry.getValue().getValue())) {
                mainModifyInfo.addField(entry.getKey().getName(),
                    new LogFieldModifyInfo(entry.getValue().getKey(), entry.getValue().getValue(),
                        entry.getKey().getDisplayName().getLocaleValue()));
            }
        }
        // When no pair differed, the map comes back empty and writeLog writes nothing for this
        // record.
        if (mainModifyInfo.getFields() != null && mainModifyInfo.getFields().size() > 0) {
            modifyInfoMap.put(pkId.toString(), mainModifyInfo);
        }
        return modifyInfoMap;
    }

    /**
     * 构建实体变更内容
     * 
     * @param operationKey
     *            操作key
     * @param newDys
     *            保存后的数据
     * @param oldDys
     *            保存前的数据
     * @return Map
     */
    public static Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, DynamicObject[] newDys,
        DynamicObject[] oldDys) {
        // A null attachment list means old attachment-field values are read from the old objects,
        // and the attachment-panel comparison in buildEntityContent never reports a change.
        return buildModifyContent(operationKey, newDys, oldDys, null);
    }

    /**
     * 构建实体变更内容(日志记录历史业务对象的变动信息,日志记录附件的变动)
     * 
     * @param operationKey
     *            操作key
     * @param newDys
     *            保存后的数据
     * @param oldDys
     *            保存前的数据
     * @param attachmentLogInfoList
     *            日志记录的附件集合信息
     * @return Map<String, LogEntityModifyInfo>
     */
    public static Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, DynamicObject[] newDys,
        DynamicObject[] oldDys, List<AttachmentLogInfo> attachmentLogInfoList) {
        // Null or empty input yields a fresh empty map, so writeLog later does nothing.
        if (newDys == null || newDys.length == 0) {
            return new HashMap<>();
        }
        Map<String, LogEntityModifyInfo> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        // The first element's type is used for every object. All newDys must therefore belong to
        // the same entity, or field lookups and reloads will use the wrong metadata.
        DynamicObjectType dynamicObjectType = newDys[0].getDynamicObjectType();
        String entityNumber = dynamicObjectType.getName();
        // All fields of the entity, entry fields included, from the metadata cache. The new and
        // delete paths use this map to list every monitored field, and it is passed down unchanged
        // into entry rows.
        Map<String, IDataEntityProperty> allFields =
            EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        // Only the exact key "delete" selects the delete path. Any other operation key becomes
        // "modify" or "new" depending on whether the object came from the database.
        boolean isDelete = "delete".equals(operationKey);
        Map<Object, DynamicObject> objectDynamicObjectMap;
        if (oldDys == null || oldDys.length == 0) {
            // With no earlier objects supplied, they are reloaded from the database by primary
            // key, with duplicates removed first. The result reflects whatever is stored at call
            // time. An object not yet stored has no match, so its oldDy stays null.
            List<Object> pks = Stream.of(newDys).map(DataEntityBase::getPkValue).distinct().collect(Collectors.toList());
            objectDynamicObjectMap =
                Arrays.stream(BusinessDataServiceHelper.load(pks.toArray(), dynamicObjectType))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            objectDynamicObjectMap =
                Arrays.stream(oldDys).collect(Collectors.toMap(dy -> dy.get("id"), Function.identity(), (x1, x2) -> x2));
        }
        for (DynamicObject newDy : newDys) {
            Object pkValObj = newDy.getPkValue();
            // For example, a reloaded existing object saved under "save" becomes "modify", while a
            // freshly created one becomes "new".
            String operationFlag = isDelete ? "delete"
                : newDy.getDataEntityState().getFromDatabase() ? "modify" : "new";
            // oldDy is null when no earlier version was found, which the new path expects.
            DynamicObject oldDy = objectDynamicObjectMap.get(pkValObj);
            LogEntityModifyInfo info =
                buildEntityContent(newDy, oldDy, operationFlag, allFields, attachmentLogInfoList);
            // Every object gets an entry even when the info is empty, and writeLog filters those
            // out. Duplicate objects in newDys overwrite each other because the key is the primary
            // key string.
            modifyInfoMap.put(pkValObj.toString(), info);
        }
        return modifyInfoMap;
    }

    /**
     * 构建的ModifyContent
     *
     * @param newDy
     *            保存后的数据
     * @param oldDy
     *            保存前的数据
     * @param operationFlag
     *            操作key
     * @param oldAttachmentLogInfoList
     *            实体的旧附件字段集合
     * @return LogEntityModifyInfo
     */
    private static LogEntityModifyInfo buildEntityContent(DynamicObject newDy, DynamicObject oldDy,
        String operationFlag, Map<String, IDataEntityProperty> allFields,
        List<AttachmentLogInfo> oldAttachmentLogInfoList) {
        // 一条主表记录
        LogEntityModifyInfo mainModifyInfo = new LogEntityModifyInfo();
        // The object's primary key must already be set, because toString is called on it.
        mainModifyInfo.setKeyID(newDy.getPkValue().toString());
        mainModifyInfo.setOperationKey(operationFlag);
        mainModifyInfo.setFlag(operationFlag);
        // 日志记录主数据的boid
        if (newDy.containsProperty("boid")) {
            // boid is recorded only when the entity defines such a property.
            mainModifyInfo.setBoId(newDy.getLong("boid"));
        }
        // Main-level fields are collected first, then collection properties, and finally
        // attachment-panel files, so the record's field order follows that sequence.
        handleMainEntity(newDy, oldDy, operationFlag, allFields, mainModifyInfo);
        // On delete, the collection properties come from oldDy, so the delete path requires a
        // non-null old object.
        List<ICollectionProperty> subEntryPropertyList =
            "delete".equals(operationFlag) ? oldDy.getDataEntityType().getProperties().getCollectionProperties(false)
                : newDy.getDataEntityType().getProperties().getCollectionProperties(false);

        for (ICollectionProperty subEntryProperty : subEntryPropertyList) {
            // 过滤多语言字段和字段别名为空的字段
            if (subEntryProperty instanceof DynamicLocaleProperty
                || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }

            // 处理附件类型字段
            if (subEntryProperty instanceof AttachmentProp) {
                // Attachment fields are logged as one field-level change on the main record, not
                // as child rows.
                handleAttachmentField(newDy, oldDy, subEntryProperty, mainModifyInfo, oldAttachmentLogInfoList);
                continue;
            }

            // 只有一个字段的多选基础资料业务字段
            if (subEntryProperty instanceof MulBasedataProp) {
                // A multi-select basedata field is likewise logged as a single comma-joined field
                // rather than as entry rows.
                handleMulBasedata(newDy, oldDy, operationFlag, mainModifyInfo, subEntryProperty);
                continue;
            }

            // 处理实体的单据体信息
            String subEntryName = subEntryProperty.getName().toLowerCase();
            if ("delete".equals(operationFlag)) {
                // 删除时，老数据的值作为变化信息的前值
                DynamicObjectCollection oldSubObjs =
                    (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy);
                // A mutable counter is needed because the lambda cannot change a local int. It
                // gives each old row its 0-based position, which becomes the fallback sequence
                // number index+1.
                AtomicInteger atomicInteger = new AtomicInteger();
                Optional.ofNullable(oldSubObjs).map(Collection::stream).orElseGet(Stream::empty).forEach(oldSubObj -> {
                    // isDeleteRow is true and there is no new row, so buildSubEntry flags each old
                    // row "delete" and records its values as before-values.
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields,
                        subEntryProperty, atomicInteger.getAndIncrement(), null, oldSubObj,
                            subEntryProperty.getName());
                    // buildSubEntry returns null for rows without a primary key or type, and rows
                    // with no recorded field or child are also dropped.
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                });
                continue;
            }

            // 处理单据体类型字段
            DynamicObjectCollection subObjs = (DynamicObjectCollection)subEntryProperty.getValueFast(newDy);
            DynamicObjectCollection oldSubObjs =
                oldDy == null ? null : (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy);
            // 先处理新单据体中的行，再处理被删除的行
            for (int index = 0; subObjs != null && index < subObjs.size(); index++) {
                DynamicObject subObj = (DynamicObject)subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                // Rows without a primary key cannot be matched with an old row, so they are
                // skipped entirely.
                if (subObjPkValue != null) {
                    // The old row is found by a linear search on primary key, so each collection
                    // costs new-rows times old-rows comparisons.
                    Optional<DynamicObject> optional = Optional.ofNullable(oldSubObjs).map(Collection::stream)
                        .orElseGet(Stream::empty).filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst();
                    // A row with no matching old row is treated as new. For example, under
                    // "modify" its flag becomes "new" and all its monitored fields are listed.
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, !optional.isPresent(), false,
                        allFields, subEntryProperty, index, subObj, optional.orElse(null), subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
            // 删除的行
            if ("modify".equals(operationFlag) && oldSubObjs != null) {
                // Old rows whose primary key no longer appears among the new rows are the ones
                // removed by this save.
                List<DynamicObject> deletedSubObjs =
                    oldSubObjs.stream().filter(s -> {
                        assert subObjs != null;
                        return subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue()));
                    }).collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields,
                        subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj, subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }

        // 处理附件面板的附件信息
        DynamicObjectType dynamicObjectType = newDy.getDynamicObjectType();
        // The entity number is needed to read form metadata and query attachment-panel files for
        // this object.
        String entityNumber = dynamicObjectType.getName();
        // 旧附件标记字段信息list不为空,过滤掉主键不相等的
        if (!CollectionUtils.isEmpty(oldAttachmentLogInfoList)) {
            // The caller's list may cover several bills and attachment fields, so only panel entries
            // (type "1") whose bill id equals this object's key are kept. The comparison uses equals,
            // so the bill id must have the same type as the primary key.
            oldAttachmentLogInfoList =
                oldAttachmentLogInfoList.stream().filter(attach -> "1".equals(attach.getType()) && attach.getBillId().equals(newDy.getPkValue()))
                    .collect(Collectors.toList());
        }
        List<AttachmentLogInfo> newAttachmentLogInfoList;
        // The current panel files are loaded only when the caller supplied an earlier list, even
        // if it became empty after filtering. With a null list, both sides are empty and no panel
        // change can be reported.
        if (oldAttachmentLogInfoList != null) {
            newAttachmentLogInfoList = getAttachmentPanelLogInfo(newDy.getPkValue(), entityNumber);
        } else {
            newAttachmentLogInfoList = Lists.newArrayList();
        }
        if (oldAttachmentLogInfoList == null) {
            oldAttachmentLogInfoList = Lists.newArrayList();
        }
        // 附件集合长度相同时，需要判断附件id的一致性
        boolean isSame;
        // With equal sizes, each old file id must appear among the new ones. For example, old
        // [5,7] and new [7,5] count as the same, while old [5] and new [5,9] differ by size.
        if (oldAttachmentLogInfoList.size() != newAttachmentLogInfoList.size()) {
            isSame = false;
        } else if (oldAttachmentLogInfoList.isEmpty()) {
            isSame = true;
        } else {
            isSame = oldAttachmentLogInfoList.stream()
                .allMatch(attach -> newAttachmentLogInfoList.stream()
                    .anyMatch(newAttach -> attach.getFileId().equals(newAttach.getFileId())));
        }

        if (!isSame) {
            // Panel changes are logged under the fixed key "attach", with each side rendered as
            // the list's toString without the surrounding brackets. When the old list is empty the
            // sizes must differ, so the new list is non-empty and get(0) has an element.
            mainModifyInfo.addField("attach",
                new LogFieldModifyInfo(StringUtils.strip(oldAttachmentLogInfoList.toString(), "[]"),
                    StringUtils.strip(newAttachmentLogInfoList.toString(), "[]"),
                    !oldAttachmentLogInfoList.isEmpty() ? oldAttachmentLogInfoList.get(0).getControlName()
                        : newAttachmentLogInfoList.get(0).getControlName()));
        }
        return mainModifyInfo;
    }

    /**
     * 获取附件框的附件信息
     * 
     * @param pkId
     *            单据id
     * @param entityNumber
     *            实体标识
     * @return 附件面板的附件信息
     */
    public static List<AttachmentLogInfo> getAttachmentPanelLogInfo(Object pkId, String entityNumber) {
        // 附件字段集合，字段id和字段名称
        List<AttachmentLogInfo> newAttachmentValueList = Lists.newArrayListWithExpectedSize(16);
        // 获取实体信息
        FormMetadata abstractMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        // 处理附件框的附件集合信息
        for (ControlAp<?> item : abstractMetadata.getItems()) {
            // 处理附件面板
            if (item instanceof AttachmentPanelAp) {
                AttachmentPanelAp attachmentPanelAp = (AttachmentPanelAp)item;
                // A panel without a key cannot be queried for attachments, so it is skipped.
                if (attachmentPanelAp.getKey() == null) {
                    continue;
                }

                // The panel's localized name becomes the control name stored on each file and is
                // used later as the field's display name in the "attach" entry.
                String localeValue = attachmentPanelAp.getName().getLocaleValue();
                // One attachment query is made per panel, scoped to this entity, bill and panel
                // key.
                List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments(entityNumber, pkId, attachmentPanelAp.getKey());
                attachments.forEach(attachment -> {
                    // 附件标识是:1
                    newAttachmentValueList
                        .add(new AttachmentLogInfo("1", pkId, Long.valueOf(attachment.get("attPkId").toString()),
                            attachment.get("name").toString(), attachment.get("url").toString(),
                            new Date((Long)attachment.get("createdate")), localeValue));
                });
            }
        }
        return newAttachmentValueList;
    }

    /**
     * 获取实体上附件信息
     * 
     * @param pkId
     *            实体主数据id
     * @param entityNumber
     *            实体标识
     * @param dy
     *            实体主数据
     * @return 实体上的附件信息
     */
    public static List<AttachmentLogInfo> getAttachmentLogInfo(Object pkId, String entityNumber, DynamicObject dy) {
        // 附件字段集合，字段id和字段名称
        List<AttachmentLogInfo> attachmentValueList = Lists.newArrayListWithExpectedSize(16);
        // 处理附件面板的附件信息
        attachmentValueList.addAll(getAttachmentPanelLogInfo(pkId, entityNumber));
        // 处理实体的附件信息
        dy.getDataEntityType().getProperties().forEach(prop -> {
            if (prop instanceof AttachmentProp) {
                IComplexProperty refBaseProp = ((AttachmentProp)prop).getRefBaseProp();
                attachmentValueList.addAll(getAttachmentFieldLogInfo(dy, (AttachmentProp)prop, refBaseProp,
                    ((AttachmentProp)prop).getDisplayProp()));
            }
        });
        return attachmentValueList;
    }

    /**
     * 处理附件类型字段
     *
     * @param newDy
     *            保存后数据
     * @param oldDy
     *            保存前数据
     * @param subEntryProperty
     *            实体字段
     * @param mainModifyInfo
     *            实体记录信息
     * @param attachmentLogInfoList
     *            实体历史附件信息(日志主流程处理会用到)
     */
    private static void handleAttachmentField(DynamicObject newDy, DynamicObject oldDy,
        ICollectionProperty subEntryProperty, LogEntityModifyInfo mainModifyInfo,
        List<AttachmentLogInfo> attachmentLogInfoList) {
        AttachmentProp attachmentProp = (AttachmentProp)subEntryProperty;
        IComplexProperty refBaseProp = attachmentProp.getRefBaseProp();
        String displayProp = attachmentProp.getDisplayProp();
        // The new value is the file list rendered as its toString without the outer brackets, for
        // example "a, b" for two files.
        List<AttachmentLogInfo> newAttachmentLogInfos =
            getAttachmentFieldLogInfo(newDy, attachmentProp, refBaseProp, displayProp);
        String newAttachmentValue = StringUtils.strip(newAttachmentLogInfos.toString(), "[]");
        // 保存前值需要过滤每个字段的附件值
        List<AttachmentLogInfo> oldAttachmentLogInfos;
        // Without a pre-captured list, the old value is read from oldDy, which may be null and
        // then yields an empty list. Otherwise the captured entries are narrowed to this bill and
        // field by matching the bill id and the control name, which getAttachmentFieldLogInfo
        // stores as the field's name.
        if (attachmentLogInfoList == null) {
            oldAttachmentLogInfos = getAttachmentFieldLogInfo(oldDy, attachmentProp, refBaseProp, displayProp);
        } else {
            oldAttachmentLogInfos = attachmentLogInfoList.stream()
                .filter(attach -> attach.getControlName().equals(attachmentProp.getName())
                    && attach.getBillId().equals(newDy.getPkValue())).collect(Collectors.toList());
        }
        String oldAttachmentValue = StringUtils.strip(oldAttachmentLogInfos.toString(), "[]");
        // Because strings are compared, the same files in a different order also count as a
        // change.
        if (!newAttachmentValue.equals(oldAttachmentValue)) {
            LogFieldModifyInfo fieldModifyInfo =
                new LogFieldModifyInfo(oldAttachmentValue, newAttachmentValue, subEntryProperty.getDisplayName().toString());
            mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
        }
    }

    /**
     * 获取附件字段的值，附件的格式处理
     * 
     * @param dynamicObject
     *            实体动态对象
     * @param attachmentProp
     *            附件类型字段信息
     * @param refBaseProp
     *            关联附件类型字段
     * @param displayProp
     *            附件显示属性
     * @return 附件字段的值列表
     */
    private static List<AttachmentLogInfo> getAttachmentFieldLogInfo(DynamicObject dynamicObject, AttachmentProp attachmentProp,
        IComplexProperty refBaseProp, String displayProp) {
        // A null object, as on the old side of a new record, yields an empty list.
        List<AttachmentLogInfo> attachmentLogInfoList = Lists.newLinkedList();
        if (dynamicObject != null) {
            DynamicObjectCollection attachmentPropValue = (DynamicObjectCollection)attachmentProp.getValue(dynamicObject);
            if (attachmentPropValue != null && attachmentPropValue.size() > 0) {
                // 临时文件直接记录，其余附件收集id后批量加载
                List<Long> attachmentIds = Lists.newArrayListWithCapacity(attachmentPropValue.size());
                for (DynamicObject object : attachmentPropValue) {
                    // Rows whose referenced attachment object is missing are ignored.
                    DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(object);
                    if (refBaseObj == null) {
                        continue;
                    }
                    String domainContextUrl = UrlService.getDomainContextUrl();
                    // Temporary files are recorded immediately from the referenced object, while
                    // stored ones are collected so they can be loaded in one query. A URL that
                    // already starts with the domain context URL is kept as it is, and any other
                    // is encoded and turned into a download link.
                    if (!"0".equals(refBaseObj.getString("tempfile"))) {
                        String url = refBaseObj.getString("url");
                        // Field entries carry the bill id and the attachment's id, as panel entries
                        // carry the bill id and the file id, and the field's name as control name.
                        attachmentLogInfoList
                            .add(new AttachmentLogInfo("2", dynamicObject.getPkValue(), refBaseObj.getLong("id"),
                                refBaseObj.getString(displayProp),
                                url.startsWith(domainContextUrl) ? url : getAttachmentFullUrl(URLEncoder.encode(url)),
                                refBaseObj.getDate("createtime"), attachmentProp.getName()));
                    } else {
                        attachmentIds.add(refBaseObj.getLong("id"));
                    }
                }
                // 需要批量加载数据，避免的遍历查询
                DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id,name,url,createtime",
                    new QFilter[] {new QFilter("id", "in", attachmentIds)});
                // Loaded attachments are appended after the temporary ones, in load order, and
                // every URL is encoded and made into a download link.
                Arrays.stream(attachments)
                    .forEach(attachment -> attachmentLogInfoList.add(new AttachmentLogInfo("2", dynamicObject.getPkValue(),
                        attachment.getLong("id"), attachment.getString(displayProp),
                        getAttachmentFullUrl(URLEncoder.encode(attachment.getString("url"))), attachment.getDate("createtime"),
                        attachmentProp.getName())));
            }
        }
        return attachmentLogInfoList;
    }

    /**
     * 处理多选的基础资料
     * 
     * @param mainObj
     *            动态对象
     * @param oldMainObj
     *            动态对象
     * @param operationFlag
     *            操作key
     * @param mainModifyInfo
     *            变更日志记录对象
     * @param subEntryProperty
     *            表信息
     */
    private static void handleMulBasedata(DynamicObject mainObj, DynamicObject oldMainObj, String operationFlag,
        LogEntityModifyInfo mainModifyInfo, ICollectionProperty subEntryProperty) {
        // Without a property there is nothing to compare, so the record is left unchanged.
        if (subEntryProperty == null) {
            return;
        }
        MulBasedataProp mulbdProp = (MulBasedataProp)subEntryProperty;
        // On delete only the old joined value is logged, with null as the new value. On new only
        // the new value is logged. Blank values are never logged.
        if ("delete".equals(operationFlag)) {
            DynamicObjectCollection mulSelObjs = oldMainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                LogFieldModifyInfo fieldModifyInfo =
                    new LogFieldModifyInfo(mulBasedataPropValue, null, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else if ("new".equals(operationFlag)) {
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                LogFieldModifyInfo fieldModifyInfo =
                    new LogFieldModifyInfo(null, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else {
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            DynamicObjectCollection mulSelObjsOld = oldMainObj == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValueOld = getMulBasedataPropValue(mulSelObjsOld, mulbdProp);
            // Under modify, a change is logged when either side is non-blank and the two differ.
            // For example, old "A,B" and new "" is logged, while two blanks are not.
            if ((!StringUtils.isBlank(mulBasedataPropValue) && !mulBasedataPropValue.equals(mulBasedataPropValueOld))
                || (!StringUtils.isBlank(mulBasedataPropValueOld) && !mulBasedataPropValueOld.equals(mulBasedataPropValue))) {
                LogFieldModifyInfo fieldModifyInfo = new LogFieldModifyInfo(mulBasedataPropValueOld, mulBasedataPropValue,
                    subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        }
    }

    /**
     * 构建实体的数据变化情况
     * 
     * @param newDy
     *            保存后数据
     * @param oldDy
     *            保存前数据
     * @param operationFlag
     *            操作key
     * @param allFields
     *            实体所有字段信息
     * @param mainModifyInfo
     *            变更日志对象信息
     */
    private static void handleMainEntity(DynamicObject newDy, DynamicObject oldDy, String operationFlag,
        Map<String, IDataEntityProperty> allFields, LogEntityModifyInfo mainModifyInfo) {
        List<IDataEntityProperty> mainDirtyProps = new ArrayList<>();
        // Delete lists every monitored field of the old object and records old values against
        // null. New does the same for the new object. Modify considers only the fields marked
        // dirty on the new object.
        if ("delete".equals(operationFlag)) {
            parseDirtyProp(oldDy, allFields, mainDirtyProps, false);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp, mainModifyInfo));
        } else if ("new".equals(operationFlag)) {
            parseDirtyProp(newDy, allFields, mainDirtyProps, false);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        } else {
            parseDirtyProp(newDy, allFields, mainDirtyProps, true);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        }
    }

    /**
     * 构建分录或者实体子表对象
     *
     * @param operationFlag
     *            操作
     * @param allFields
     *            实体所有字段信息
     * @param properties
     *            子表集合属性
     * @param indexOfEntry
     *            子表索引
     * @param newEntryDy
     *            保存后实体子表数据
     * @param oldEntryDy
     *            保存前实体子表数据
     * @param parentPropertyPath
     *            父级属性路径
     * @return LogEntityModifyInfo
     */
    private static LogEntityModifyInfo buildSubEntry(String operationFlag, boolean isNewRow, boolean isDeleteRow,
        Map<String, IDataEntityProperty> allFields, ICollectionProperty properties, int indexOfEntry,
        DynamicObject newEntryDy, DynamicObject oldEntryDy, String parentPropertyPath) {
        // The new row's key is preferred, and the old row's key is used when the row was removed.
        Object newRowPkValue = newEntryDy != null ? newEntryDy.getPkValue() : null;
        Object oldRowPkValue = oldEntryDy != null ? oldEntryDy.getPkValue() : null;
        String pkValueOldStr = oldRowPkValue != null ? oldRowPkValue.toString() : null;
        String pkValueNewStr = newRowPkValue != null ? newRowPkValue.toString() : pkValueOldStr;
        // A row with no key on either side yields null, which callers drop.
        if (StringUtils.isBlank(pkValueNewStr)) {
            return null;
        }
        DynamicObjectType dynamicObjectType = oldEntryDy != null ? oldEntryDy.getDynamicObjectType() : null;
        // The type comes from the new row, or from the old row when only that exists.
        DynamicObjectType subObjectType = newEntryDy != null ? newEntryDy.getDynamicObjectType() : dynamicObjectType;
        if (subObjectType == null) {
            return null;
        }

        // 获取单据体行号
        String seqStr = "" + (indexOfEntry + 1);
        if (subObjectType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType)subObjectType).getSeqProperty();
            if (entrySeq != null) {
                try {
                    // The seq value is read from whichever row is present. A read failure is
                    // logged and the 1-based fallback stays.
                    Object seqVal = entrySeq.getValue(newEntryDy != null ? newEntryDy : oldEntryDy);
                    if (seqVal != null) {
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        // The caption combines the collection's display name with the sequence, for example
        // "Education.2" for the second row.
        String caption = properties.getDisplayName().getLocaleValue() + "." + seqStr;
        LogEntityModifyInfo entityModifyInfo = new LogEntityModifyInfo(pkValueNewStr, caption);
        // 设置单据体记录的头信息
        if (isDeleteRow || "delete".equals(operationFlag)) {
            entityModifyInfo.setFlag("delete");
        } else if ("new".equals(operationFlag) || isNewRow) {
            entityModifyInfo.setFlag("new");
        } else {
            entityModifyInfo.setFlag("modify");
        }
        // The row's own fields are filled in before its nested collections.
        handleEntryEntity(operationFlag, isDeleteRow, newEntryDy, oldEntryDy, entityModifyInfo, allFields);
        // On delete, nested collections are discovered from the old row's type. This matters only
        // when a new row was also supplied.
        if ("delete".equals(operationFlag) && oldEntryDy != null) {
            subObjectType = oldEntryDy.getDynamicObjectType();
        }

        // 分录或者实体的子表数据也可能有子集合数据
        for (ICollectionProperty subEntryProperty : subObjectType.getProperties().getCollectionProperties(false)) {
            // 过滤多语言字段和字段别名为空的字段
            if (subEntryProperty instanceof DynamicLocaleProperty
                || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            // parentPropertyPath only grows as it is passed down, for example "entry" becomes
            // "entry.subentry".
            handleSubEntity(operationFlag, newEntryDy, oldEntryDy, parentPropertyPath, entityModifyInfo, allFields,
                subEntryProperty);
        }
        return entityModifyInfo;
    }

    /**
     * 处理实体下子表信息
     * 
     * @param operationFlag
     *            操作key
     * @param newDy
     *            保存后的数据
     * @param oldDy
     *            保存前的数据
     * @param parentPropertyPath
     *            父级属性
     * @param entityModifyInfo
     *            变更日志对象
     * @param allFields
     *            实体所有字段信息
     * @param subEntryProperty
     *            子属性
     */
    private static void handleSubEntity(String operationFlag, DynamicObject newDy, DynamicObject oldDy,
        String parentPropertyPath, LogEntityModifyInfo entityModifyInfo, Map<String, IDataEntityProperty> allFields,
        ICollectionProperty subEntryProperty) {
        String subEntryName = subEntryProperty.getName().toLowerCase();
        // 只有一个字段的多选基础资料业务字段
        if (subEntryProperty instanceof MulBasedataProp) {
            // A multi-select basedata field inside a row becomes a single field change on that
            // row's record.
            handleMulBasedata(newDy, oldDy, operationFlag, entityModifyInfo, subEntryProperty);
        } else if ("delete".equals(operationFlag)) {
            // 删除时，老数据的值作为变化信息的前值
            DynamicObjectCollection oldSubObjs =
                oldDy != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy) : null;
            // Every old nested row is logged. isDeleteRow is false, but the "delete" operation
            // still gives each row the delete flag.
            if (oldSubObjs != null) {
                for (int index = 0; index < oldSubObjs.size(); index++) {
                    DynamicObject oldSubObj = (DynamicObject)oldSubObjs.get(index);
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, false, allFields,
                        subEntryProperty, index, null, oldSubObj, parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        } else {
            // A missing new row is treated as an empty collection, so that every old nested row is
            // later reported as removed.
            DynamicObjectCollection subObjs = newDy == null ? new DynamicObjectCollection()
                : (DynamicObjectCollection)subEntryProperty.getValueFast(newDy);
            DynamicObjectCollection oldSubObjs =
                oldDy != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDy) : null;
            // 先处理新单据体中的行，再处理被删除的行
            for (int index = 0; index < subObjs.size(); index++) {
                DynamicObject subObj = (DynamicObject)subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                if (subObjPkValue != null) {
                    DynamicObject oldSubObj = null;
                    // A nested row is new when there is no old collection or no old row shares its
                    // primary key. Otherwise the matching old row is paired with it.
                    boolean isSubObjNewRow =
                        oldSubObjs == null || oldSubObjs.stream().noneMatch(y -> y.getPkValue().equals(subObjPkValue));
                    if (!isSubObjNewRow) {
                        oldSubObj = (DynamicObject)oldSubObjs.stream()
                            .filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst().orElse(null);
                    }
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, isSubObjNewRow, false, allFields,
                        subEntryProperty, index, subObj, oldSubObj,
                        parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
            // 删除的行
            if (!"new".equals(operationFlag) && oldSubObjs != null) {
                List<DynamicObject> deletedSubObjs =
                    oldSubObjs.stream().filter(s -> subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue())))
                        .collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    LogEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields, subEntryProperty,
                        oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj,
                        parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }
    }

    /**
     * 处理单据体的信息
     * 
     * @param operationFlag
     *            操作key
     * @param isDeleteRow
     *            是否是删除行的数据
     * @param newDy
     *            保存后的数据
     * @param oldDy
     *            保存前的数据
     * @param entityModifyInfo
     *            变更日志对象信息
     * @param allFields
     *            实体所有字段
     */
    private static void handleEntryEntity(String operationFlag, boolean isDeleteRow, DynamicObject newDy,
        DynamicObject oldDy, LogEntityModifyInfo entityModifyInfo, Map<String, IDataEntityProperty> allFields) {
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        // The same choice as handleMainEntity, plus one case: a removed row under modify lists all
        // monitored fields of the old row. With newDy null, those fields are recorded as old
        // values against null.
        if ("delete".equals(operationFlag)) {
            parseDirtyProp(oldDy, allFields, dirtyProps, false);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp, entityModifyInfo));
        } else if ("new".equals(operationFlag)) {
            parseDirtyProp(newDy, allFields, dirtyProps, false);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, entityModifyInfo));
        } else {
            if (isDeleteRow) {
                parseDirtyProp(oldDy, allFields, dirtyProps, false);
            } else {
                // A row that still exists uses its dirty flags, so only fields changed in this
                // save are compared.
                parseDirtyProp(newDy, allFields, dirtyProps, true);
            }
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, entityModifyInfo));
        }
    }

    /**
     * 获取动态对象上字段对应的属性值
     *
     * @param dynamicObject
     *            动态对象
     * @param dynamicProperty
     *            属性
     * @return String类型的属性值
     */
    private static String getPropertyValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        try {
            if (dynamicProperty instanceof DynamicSimpleProperty) {
                // Field-handle simple properties are formatted through their list-column
                // description. Other simple properties use the raw string value.
                if (dynamicProperty instanceof IFieldHandle) {
                    return getFieldHandle(dynamicObject, dynamicProperty);
                }
                return dynamicObject.getString(dynamicProperty.getName());
            } else if (dynamicProperty instanceof DynamicComplexProperty) {
                return getComplexProp(dynamicObject, dynamicProperty);
            }
            // Other property kinds, such as collections, yield null, which compares as "no value".
            return null;
        } catch (Exception exception) {
            // Any formatting failure falls back to the raw string value. An exception thrown by
            // that fallback is not caught here.
            LOG.warn("getPropertyValue fail :", exception);
            return dynamicObject.getString(dynamicProperty.getName());
        }
    }

    /**
     * 获取复合类型字段的字符串值
     * 
     * @param dynamicObject
     *            动态实体
     * @param dynamicProperty
     *            属性
     * @return 字段的字符串值
     */
    private static String getComplexProp(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // A flex field is rendered as the aliases of its display values joined by "; ", skipping
        // blanks. For example, "Dept A", "" and "Proj X" give "Dept A; Proj X".
        if (dynamicProperty instanceof FlexProp) {
            List<Map<String, Object>> flexValues =
                (List)FlexValueFormatUtils.getListDisplayValue(dynamicObject, (FlexProp)dynamicProperty,
                    ((FlexProp)dynamicProperty).getBasePropertyKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String)item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            return String.join("; ", displayValues);
        } else {
            Object object = dynamicObject.get(dynamicProperty);
            // 处理基础资料
            if (object instanceof DynamicObject && dynamicProperty instanceof BasedataProp) {
                DynamicObjectType dynamicObjectType = ((DynamicObject)object).getDynamicObjectType();
                String nameProperty = "";
                if (dynamicObjectType instanceof BasedataEntityType) {
                    nameProperty = ((BasedataEntityType)dynamicObjectType).getNameProperty();
                }
                if (StringUtils.isNotBlank(nameProperty) && ((DynamicObject)object).containsProperty(nameProperty)) {
                    return ((DynamicObject)object).getString(nameProperty);
                }

                String displayProp = ((BasedataProp)dynamicProperty).getDisplayProp();
                if (StringUtils.isNotBlank(displayProp) && ((DynamicObject)object).containsProperty(displayProp)) {
                    return ((DynamicObject)object).getString(displayProp);
                }
                return dynamicObject.getString(dynamicProperty.getName());
            } else if (object instanceof Long && dynamicProperty instanceof BasedataProp) {
                BasedataEntityType dynamicObjectType = (BasedataEntityType)((BasedataProp)dynamicProperty).getComplexType();
                Map<Object, DynamicObject> loadFromCache =
                    BusinessDataReader.loadFromCache(new Object[] {object}, dynamicObjectType);
                DynamicObject dynamicObjectTemp = loadFromCache.get(object);
                String nameProperty = ((BasedataEntityType)dynamicObjectTemp.getDynamicObjectType()).getNameProperty();
                if (dynamicObjectTemp != null && dynamicObjectTemp.containsProperty(nameProperty)) {
                    return dynamicObjectTemp.getString(nameProperty);
                }
                return dynamicObject.getString(dynamicProperty.getName());
            } else {
                return dynamicObject.getString(dynamicProperty.getName());
            }
        }
    }

    /**
     * 获取特殊字段的值，如日期时间字段
     *
     * @param dynamicObject
     *            实体数据源
     * @param dynamicProperty
     *            实体字段信息
     * @return 字段对象
     */
    private static String getFieldHandle(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // 时间
        if (dynamicProperty instanceof TimeProp) {
            // Time fields use their base-property display value instead of the raw stored number.
            TimeProp timeProp = (TimeProp)dynamicProperty;
            Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
            return timePropObj != null ? timePropObj.toString() : null;
        }
        // 图片的下载地址保存
        else if (dynamicProperty instanceof PictureProp) {
            // A picture's stored path is turned into a full image URL. A blank path gives null.
            PictureProp pictureProp = (PictureProp)dynamicProperty;
            String picturePropValue = (String)pictureProp.getValue(dynamicObject);
            return HRStringUtils.isBlank(picturePropValue) ? null : UrlService.getImageFullUrl(picturePropValue);
        }
        IFieldHandle fldHandle = (IFieldHandle)dynamicProperty;
        // A list-field wrapper is built so the field's own list-column formatting can produce the
        // display value.
        ListField listField = new ListField(dynamicProperty.getName());
        listField.setSrcFieldProp(dynamicProperty);
        listField.setFieldProp(dynamicProperty);

        AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
        listColumnDesc.setFormaType(2);
        Object valueObj = listColumnDesc.getValue(dynamicObject);
        // Array results are unpacked. For a date-time column, a Date in the second slot is
        // formatted. Otherwise the first element's string is returned, and an empty array falls
        // through to the array's own toString.
        if (valueObj instanceof Object[]) {
            Object[] val = (Object[])valueObj;
            if (listColumnDesc instanceof DateTimeColumnDesc) {
                // 日期时间字段
                if (val[1] instanceof Date) {
                    return HRDateTimeUtils.format((Date)val[1]);
                }
            }
            if (val.length > 0) {
                Object o = val[0];
                return o != null ? o.toString() : null;
            }
        }
        return valueObj != null ? valueObj.toString() : null;
    }

    /**
     * 获取多选基础资料的值
     * 
     * @param mulSelObjs
     *            多选基础资料对象集合
     * @param mulbdProp
     *            多选基础资料字段信息
     * @return 多选基础资料的字符串值
     */
    private static String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        // Null or empty input, or a missing property, gives an empty string, which callers treat
        // as blank.
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            Object refBasePropValue = refBaseProp.getValue(mulSelObj);
            String value = "";
            // A loaded referenced object contributes its display property, and rows whose display
            // value is null are skipped. A non-object reference, such as a bare id, contributes
            // its string form.
            if (refBasePropValue instanceof DynamicObject) {
                DynamicObject refBaseObj = (DynamicObject)refBasePropValue;
                if (refBaseObj == null) {
                    continue;
                }
                Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
                if (displayPropObj == null) {
                    continue;
                }
                value = displayPropObj.toString();
            } else {
                value = refBasePropValue == null ? "" : refBasePropValue.toString();
            }
            // Blank values are skipped and the rest are comma-joined. For example, "A", "" and "B"
            // give "A,B".
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * 构建变更日志字段变化信息
     * 
     * @param newDy
     *            保存后的数据
     * @param oldDy
     *            保存前的数据
     * @param property
     *            实体字段
     * @param mainModifyInfo
     *            变更日志对象
     */
    private static void buildTimeLineFieldModifyInfo(DynamicObject newDy, DynamicObject oldDy,
        IDataEntityProperty property, LogEntityModifyInfo mainModifyInfo) {
        // Without a localized display name, the property name is used as the caption.
        LocaleString name = property.getDisplayName();
        String displayName;
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }
        String newValue = null;
        // A missing side stays null, which is how delete and new produce one-sided changes.
        if (newDy != null) {
            newValue = getPropertyValue(newDy, property);
        }
        String oldValue = null;
        if (oldDy != null) {
            oldValue = getPropertyValue(oldDy, property);
        }
        // Desensitized values are what get stored, while the change test below compares the raw
        // values. Two values that look the same after masking are therefore still logged when
        // their raw values differ.
        Object desensitizeNewValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
            "FORM", newDy, newValue);
        Object desensitizeOldValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
            "FORM", oldDy, oldValue);

        // 判断是否发生了实际变化
        if (!HRStringUtils.equals(newValue, oldValue)) {
            mainModifyInfo.addField(property.getName(),
                new LogFieldModifyInfo(desensitizeOldValue, desensitizeNewValue, displayName));
        }
    }

    /**
     * 解析对象的脏字段属性
     *
     * @param obj
     *            动态对象
     * @param allFields
     *            实体所有字段信息
     * @param dirtyProps
     *            脏属性
     * @param isUpdate
     *            是否是更新操作
     */
    private static void parseDirtyProp(DynamicObject obj, Map<String, IDataEntityProperty> allFields,
        List<IDataEntityProperty> dirtyProps, boolean isUpdate) {
        // A null object contributes no fields, for example the old side of a removed record that
        // was never reloaded.
        if (obj == null) {
            return;
        }

        // 根据状态，获取变化的属性
        if (isUpdate) {
            List<IDataEntityProperty> dirtyStateProps = parseDirtyPropByState(obj);
            if (dirtyStateProps.size() == 0) {
                return;
            }
            for (IDataEntityProperty dirtyStateProp : dirtyStateProps) {
                if (dirtyStateProp instanceof CreaterProp || dirtyStateProp instanceof CreateDateProp
                    || HRStringUtils.isEmpty(dirtyStateProp.getAlias())
                    || (dirtyStateProp instanceof ISimpleProperty && ((ISimpleProperty)dirtyStateProp).isEncrypt())) {
                    continue;
                }
                dirtyProps.add(dirtyStateProp);
            }
        } else {
            List<IDataEntityProperty> monitorProps = parseDirtyPropByMonitor(obj, allFields);
            dirtyProps.addAll(monitorProps);
        }
        // Sorting by ordinal keeps the logged fields in the entity's property order, whichever
        // path found them.
        dirtyProps.sort(Comparator.comparingInt(IDataEntityProperty::getOrdinal));
    }

    /**
     * 根据监控字段获取脏属性，当前配置的属性全部携带到界面
     * 
     * @param obj
     *            动态对象
     * @param allFields
     *            所有字段的名称和对象
     * @return 脏属性信息
     */
    private static List<IDataEntityProperty> parseDirtyPropByMonitor(DynamicObject obj,
        Map<String, IDataEntityProperty> allFields) {
        List<IDataEntityProperty> dirtyProps = new ArrayList<>(10);
        // Without entity field metadata nothing is monitored, so the new and delete paths record
        // no main or row fields.
        if (allFields == null || allFields.size() == 0) {
            return dirtyProps;
        }
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        // allFields covers the whole entity, but only fields that this object's own type declares
        // are kept. The same map therefore serves both the main object and each entry row.
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFields.entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // 跳过创建人、创建时间、别名为空以及加密的字段
            if (property instanceof CreaterProp || property instanceof CreateDateProp
                || HRStringUtils.isEmpty(property.getAlias())
                || (property instanceof ISimpleProperty && ((ISimpleProperty)property).isEncrypt())) {
                continue;
            }
            // The object's own property instance is returned, not the one from allFields, so later
            // value reads match this object's type.
            IDataEntityProperty prop = (IDataEntityProperty)properties.get(propertyEntry.getKey());
            if (prop == null) {
                continue;
            }
            dirtyProps.add(prop);
        }
        return dirtyProps;
    }

    /**
     * 根据脏标记获取修改过的属性，由平台返回脏标记判断，无需排除系统字段
     * 
     * @param obj
     *            动态实体对象
     * @return 修改过的属性
     */
    private static List<IDataEntityProperty> parseDirtyPropByState(DynamicObject obj) {
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        try {
            // 根据数据状态中的脏标记dirtyFlags判断字段是否更新
            long[] dirtyFlags = obj.getDataEntityState().getDirtyFlags();
            if (dirtyFlags == null || dirtyFlags.length == 0) {
                return dirtyProps;
            }
            DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                int ordinal = property.getOrdinal();
                // 脏标记按位存储：ordinal >> 6 为数组下标，ordinal & 0x3f 为该long中的位序
                if (ordinal >= 0 && ordinal >> 6 < dirtyFlags.length
                    && 0 != (dirtyFlags[ordinal >> 6] & (1L << (ordinal & 0x3f)))) {
                    IDataEntityProperty realProperty = property;
                    // 动态实体会生成两个字段：名称_id和名称，但显示类型还是原来“名称”这个字段，所以要转换字段
                    if (property instanceof PKFieldProp && property.getName().endsWith("_id")) {
                        // For example, a dirty "org_id" is reported as the "org" property when
                        // that property exists, so its value is rendered through the basedata
                        // display rules.
                        String bdPropName =
                            property.getName().substring(0, property.getName().length() - 3);
                        IDataEntityProperty bdProp =
                            (IDataEntityProperty)property.getParent().getProperties().get(bdPropName);
                        if (bdProp != null) {
                            realProperty = bdProp;
                        }
                    }
                    dirtyProps.add(realProperty);
                }
            }
        } catch (Exception e) {
            // On failure, the properties collected before the error are still returned.
            LOG.warn("parseDirtyPropByState by dirtyFlags fail: ", e);
        }
        return dirtyProps;
    }

    /**
     * 获取附件的URL
     *
     * @param path
     *            附件路径
     * @return 附件路径
     */
    private static String getAttachmentFullUrl(String path) {
        String domianUrl = UrlService.getDomainContextUrl();
        // Without a domain context URL, the attachment URL becomes an empty string.
        if (domianUrl == null) {
            return "";
        }
        // The download link is the domain context URL followed by "/attachment/download.do?path="
        // and the path, which callers have already URL-encoded.
        return domianUrl + "/attachment/download.do?path=" + path;
    }

}
