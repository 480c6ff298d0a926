/*
 * Reads an entity's history-model setup from form metadata and builds the filters used to query
 * its versions. queryEntityModelType first checks whether the entity inherits one of five template
 * paths. It then maps the HisModelConfigAp settings loaded by getHisModelEntityConfig to a model
 * type. getEntityConfigWithException wraps the same lookup and throws when the settings are
 * absent. The QFilter builders combine datastatus, the bsed/bsled date range and
 * iscurrentversion=false, so they select history rows and never the current-version row.
 */
package kd.hr.hbp.business.service.history;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.form.control.HisModelConfigAp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型-公共服务类
 */
@SdkPublic(scriptName = "历史模型公共服务类")
public class HisModelCommonService implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelCommonService.class);

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile HisModelCommonService hisCommonService = null;

    public static HisModelCommonService getInstance() {
        // The unsynchronized check keeps later calls lock-free; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (hisCommonService == null) {
            synchronized (HisModelCommonService.class) {
                if (hisCommonService == null) {
                    hisCommonService = new HisModelCommonService();
                }
            }
        }
        return hisCommonService;
    }

    /**
     * 判断实体是否有继承于历史模型所需的标准模板，并查询出历史模型类型
     * 有继承于历史模型标准模板，并配置[无中断无重叠]的为无中断无重叠类型
     * 有继承于标准模板，并配置[只能一条生效版本]的为只能一条生效版本类型
     *
     * @param entityNumber
     * @return
     */
    public EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        // A blank number returns null, not a type; callers must handle null separately from
        // COMMON_TPL.
        if (HRStringUtils.isBlank(entityNumber)) {
            return null;
        }
        boolean isInheritHisTpl = isInheritHisModelTemplate(entityNumber);
        if (isInheritHisTpl) {
            HisModelEntityConfig hisModelEntityConfig = getHisModelEntityConfig(entityNumber);
            // Inheriting a template without a HisModelConfigAp, or with an empty model type,
            // counts as not configured.
            if (hisModelEntityConfig == null) {
                return EntityInheritTypeEnum.NOT_CONFIG_HIS_MODEL_ENTITY;
            }
            if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                return EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP;
            } else if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION) {
                return EntityInheritTypeEnum.ONLY_ONE_EFFECT_VERSION;
            }
        }
        // Reached when the entity does not inherit a template, and also when its configured model
        // type is neither of the two checked above.
        return EntityInheritTypeEnum.COMMON_TPL;
    }

    /**
     * 判断实体是否继承于历史模型标准模板
     *
     * @param entityNumber
     * @return
     */
    public boolean isInheritHisModelTemplate(String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An entity with no inherit path cannot inherit a template, so the five path checks are
        // skipped.
        if (HRStringUtils.isEmpty(dataEntityType.getInheritPath())) {
            return false;
        }
        // Matching any one of these five fixed inherit paths is enough.
        return dataEntityType.isInheritFrom("2/TXG194/JP1") ||
                dataEntityType.isInheritFrom("2/TYOWOSM0TE") ||
                dataEntityType.isInheritFrom("2/TYVXZRP5/F") ||
                dataEntityType.isInheritFrom("2/TYD9B+8LRE") ||
                dataEntityType.isInheritFrom("2/TYGWXZFXTV");
    }

    /**
     * 获取不为空的历史模型实体配置
     */
    public HisModelEntityConfig getEntityConfigWithException(String entityNumber) {
        HisModelEntityConfig hisModelEntityConfig = getHisModelEntityConfig(entityNumber);
        if (hisModelEntityConfig == null) {
            // Used only to make the error message readable, e.g. "Name(abc)" instead of "abc"; if
            // the display-name lookup fails, it is logged and the bare number is used.
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                String entityName = dataEntityType.getDisplayName().getLocaleValue();
                entityNumber = entityName + "(" + entityNumber + ")";
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”的历史模型实体配置“模式选择”未配置，请先完成配置。", "HisModelCommonService_1", "hrmp-hbp-business", new Object[0]), entityNumber));
        }
        return hisModelEntityConfig;
    }

    /**
     * 获取历史模型实体配置
     */
    public HisModelEntityConfig getHisModelEntityConfig(String entityNumber) {
        if (HRStringUtils.isBlank(entityNumber)) {
            return null;
        }
        // 查询实体基础设置，获取历史模型配置
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        if (formMetadata == null) {
            return null;
        }
        List<ControlAp<?>> items = formMetadata.getItems();
        // Only the first HisModelConfigAp item is used; the loop returns on it whatever its
        // content.
        for (ControlAp<?> item : items) {
            if (item instanceof HisModelConfigAp) {
                String modelType = ((HisModelConfigAp) item).getModelType();
                // An empty model type makes the whole configuration count as absent, so no other
                // settings are read.
                if (HRStringUtils.isEmpty(modelType)) {
                    return null;
                }
                HisModelEntityConfig entityConfig = new HisModelEntityConfig();
                entityConfig.setEntityNumber(entityNumber);
                entityConfig.setModelType(HisModelTypeEnum.fromTypeName(modelType));
                // 修订覆盖，默认为false
                Boolean reviseCover = ((HisModelConfigAp) item).getReviseCover();
                // A null flag is treated as false.
                entityConfig.setReviseCover(reviseCover != null && reviseCover);
                // 允许设置失效日期，默认为false
                Boolean allowSetDisableDate = ((HisModelConfigAp) item).getAllowSetDisableDate();
                entityConfig.setAllowSetDisableDate(allowSetDisableDate != null && allowSetDisableDate);
                // 是否启用变动确认字段
                Boolean enableChangeConfirm = ((HisModelConfigAp) item).getEnableChangeConfirm();
                // Only an explicit value is copied, so HisModelEntityConfig keeps its own default
                // when the flag is null.
                if (enableChangeConfirm != null) {
                    entityConfig.setEnableChangeConfirm(enableChangeConfirm);
                }
                List<Map<String, String>> noUpdateFields = ((HisModelConfigAp) item).getNoUpdateFields();
                if (noUpdateFields != null && !noUpdateFields.isEmpty()) {
                    // Each configured field is a map whose "key" entry holds the field code.
                    List<String> noUpdateFieldList = noUpdateFields.stream().map(map -> map.get("key")).collect(Collectors.toList());
                    // 查询基础资料字段编码，添加_id后缀，补充到不更新字段列表中，用于过滤字段时不会误过滤掉基础资料字段
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    // For example, no-update fields [org, name] where org is base data become
                    // [org, name, org_id].
                    List<String> baseDataIdFields = getBaseDataIdFields(dataEntityType, noUpdateFieldList);
                    noUpdateFieldList.addAll(baseDataIdFields);
                    entityConfig.setNoUpdateFields(noUpdateFieldList);
                }
                List<Map<String, String>> compareFields = ((HisModelConfigAp) item).getCompareFields();
                if (compareFields != null && !compareFields.isEmpty()) {
                    entityConfig.setCompareFields(compareFields.stream().map(map -> map.get("key")).collect(Collectors.toList()));
                }
                // 只保存启用的自定义插件
                List<Map<String, Object>> customPlugins = ((HisModelConfigAp) item).getCustomPlugins();
                if (customPlugins != null && !customPlugins.isEmpty()) {
                    // Disabled plugins are dropped and only the ClassName of each enabled one is
                    // kept.
                    List<String> plugins = customPlugins.stream().filter(plugin -> (Boolean) plugin.get("Enabled"))
                            .map(plugin -> (String) plugin.get("ClassName"))
                            .collect(Collectors.toList());
                    entityConfig.setCustomPlugins(plugins);
                }
                // 同步BO记录，默认为需要同步
                entityConfig.setNeedSynBo(((HisModelConfigAp) item).getNeedSynBo() == null || ((HisModelConfigAp) item).getNeedSynBo());

                return entityConfig;
            }
        }
        // Form metadata with no HisModelConfigAp item yields null.
        return null;
    }

    /**
     * Returns the "_id" column names of the single- and multi-value base-data fields in the given
     * list, in list order.
     */
    private static List<String> getBaseDataIdFields(MainEntityType dataEntityType, List<String> noUpdateFieldList) {
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<String> baseDataFields = Lists.newArrayListWithCapacity(10);
        for (String field : noUpdateFieldList) {
            IDataEntityProperty property = allFields.get(field);
            // 若为基础资料字段，追加_id后缀
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                baseDataFields.add(field + "_id");
            }
        }
        return baseDataFields;
    }

    public boolean isEffect(DynamicObject data) {
        // Decides by status alone; bsed and bsled are not compared with the current time.
        String dataStatus = data.getString("datastatus");
        return HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.EFFECTING.getStatus()) ||
                HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
    }

    /**
     * 生效中版本过滤条件
     */
    public QFilter getEffectingVersionQFilter() {
        // Captured once so both date bounds compare against the same instant.
        Date now = new Date();
        // 生效日期不晚于当前时间，失效日期不早于当前时间，数据状态为生效中，只取历史版本
        return new QFilter("bsed", "<=", now)
                .and(new QFilter("bsled", ">=", now))
                .and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()))
                .and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }

    /**
     * 待生效状态版本过滤条件
     */
    public QFilter getToBeEffectVersionQFilter() {
        // Status and history-row only, with no date condition.
        return new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())
                .and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }

    /**
     * 已生效状态版本过滤条件
     */
    public QFilter getEffectedVersionQFilter() {
        Date now = new Date();
        // 失效日期小于当前时间，数据状态为生效中，只取历史版本
        return new QFilter("bsled", "<", now)
                .and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()))
                .and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }

    /**
     * 生效中、待生效版本过滤条件
     */
    public QFilter getEffectVersionQFilter() {
        // The same two statuses isEffect accepts, so rows this filter finds pass isEffect.
        List<String> dataStatusList = Stream.of(
                HisModelDataStatusEnum.EFFECTING.getStatus(),
                HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()
        ).collect(Collectors.toList());
        // No date condition, so both past and future effective versions with these statuses match.
        return new QFilter("datastatus", "in", dataStatusList)
                .and("iscurrentversion", "=", Boolean.FALSE);
    }
}
