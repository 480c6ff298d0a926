/*
 * Reads a target entity's runtime form metadata, keeps the mirror controls that carry a parameter
 * object and pass a predicate, and turns each one into a MirrorFieldConfig. Every public query
 * goes through processMirrorControls, which takes a filter and a processor. The unvalidated
 * processor resolves field ids to keys itself through MetadataUtil. The validated processor takes
 * those keys from MirrorConfigValidator and throws on its errors, and its callers then reject
 * duplicate writeback configs. Both processors share buildBaseConfig for the values copied
 * straight from the parameter, and buildWritebackData hands a non-empty target list to
 * WritebackDataBuilder.
 */
package kd.hr.hbp.business.service.mirror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.ext.hr.metadata.plugin.mirror.MetadataUtil;
import kd.bos.ext.hr.service.mirror.validator.MirrorConfigValidator;
import kd.bos.ext.hr.service.mirror.validator.ValidationResult;
import kd.bos.ext.hr.util.MirrorControlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 镜像字段配置服务实现类
 * <p>
 * 提供镜像字段配置查询以及回写数据构建的核心实现。
 * 镜像字段控件的配置定义在表单元数据中（MirrorControlAp），
 * 参数定义在 {@link MirrorFieldParam} 中。
 * 本实现类负责按条件过滤并解析表单中的镜像控件配置，
 * 构建为 {@link MirrorFieldConfig} 供上层消费。
 * </p>
 */
public class MirrorFieldServiceImpl implements MirrorFieldService {

    /**
     * Shared logger: query start and finish lines go to info or debug, and skipped controls,
     * missing metadata and duplicate configs go to warn.
     */
    private static final Log LOG = LogFactory.getLog(MirrorFieldServiceImpl.class);

    /**
     * 根据实体编码和操作Key，获取目标实体中该操作下所有启用镜像回写的配置
     * <p>
     * <b>重要说明：</b>本方法不校验配置重复性，校验由调用方负责。
     * </p>
     * <p>
     * 过滤条件：启用了操作镜像回写(opWritebackEnabled=true)，
     * 如果传入的operationKey不为空，还需要匹配operationKeys配置。
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @param operationKey 操作Key，如：bos_save、bos_submit，可为 null
     * @return List<MirrorFieldConfig> 启用操作镜像回写的配置列表，如果没有则返回空列表
     */
    @Override
    public List<MirrorFieldConfig> getEnableWritebackConfigsByOp(String entityNumber, String operationKey) {
        LOG.info("mirrorFieldQueryByOp start, entityNumber: {}, operationKey: {}", entityNumber, operationKey);
        // An empty operationKey matches every control with op writeback enabled; otherwise the key
        // must equal one parsed entry, so "bos_save, bos_submit" matches "bos_submit" but not
        // "submit".
        List<MirrorFieldConfig> configs = getMirrorFieldConfigsInternal(entityNumber,
                mirrorParam -> {
                    // 检查是否启用了操作镜像回写
                    if (!mirrorParam.isOpWritebackEnabled()) {
                        return false;
                    }
                    // 如果传入了operationKey，需要匹配operationKeys配置
                    if (StringUtils.isNotEmpty(operationKey)) {
                        // The comma-separated string is parsed again for each control the
                        // predicate tests; the parsed list is not cached.
                        List<String> operationKeys = parseOperationKeys(mirrorParam.getOperationKeys());
                        return operationKeys.contains(operationKey);
                    }
                    // 如果没有传入operationKey，只要启用了操作镜像回写就满足条件
                    return true;
                });
        // configs is never null because processMirrorControls always returns a list, even on blank
        // input or missing metadata.
        LOG.debug("mirrorFieldQueryByOp finish, entityNumber: {}, operationKey: {}, configCount: {}",
                entityNumber, operationKey, configs.size());
        return configs;
    }

    /**
     * 根据实体编码，获取目标实体中所有启用事件镜像回写的配置
     * <p>
     * <b>重要说明：</b>本方法不校验配置重复性，校验由调用方负责。
     * </p>
     * <p>
     * 过滤条件：启用事件镜像回写(eventWritebackEnabled=true)。
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @return List<MirrorFieldConfig> 启用事件镜像回写的配置列表，如果没有则返回空列表
     */
    @Override
    public List<MirrorFieldConfig> getEnableWritebackConfigsByEvent(String entityNumber) {
        LOG.info("mirrorFieldQueryByEvent start, entityNumber: {}", entityNumber);
        // Only the event flag is tested here; this path skips validation and the duplicate check.
        List<MirrorFieldConfig> configs = getMirrorFieldConfigsInternal(entityNumber, MirrorFieldParam::isEventWritebackEnabled);
        LOG.debug("mirrorFieldQueryByEvent finish, entityNumber: {}, configCount: {}", entityNumber, configs.size());
        return configs;
    }

    /**
     * 镜像控件配置处理函数接口
     * <p>
     * 定义处理 MirrorControlAp 配置的策略，允许不同场景实现不同的处理逻辑。
     * </p>
     */
    @FunctionalInterface
    private interface MirrorConfigProcessor {
        /**
         * 处理单个镜像控件配置
         * 
         * @param controlAp 镜像控件AP
         * @param param 镜像控件参数
         * @param mirEntityMetadata 目标实体元数据
         * @return 构建的 MirrorFieldConfig
         */
        MirrorFieldConfig process(MirrorControlAp controlAp, MirrorFieldParam param, EntityMetadata mirEntityMetadata);
    }

    /**
     * 获取目标实体中所有镜像字段配置
     * <p>
     * 通过读取目标实体的表单元数据，返回所有镜像控件配置。
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @return List<MirrorFieldConfig> 镜像字段配置列表
     */
    @Override
    public List<MirrorFieldConfig> getMirrorFieldConfigs(String entityNumber) {
        LOG.debug("mirrorFieldQueryAll start, entityNumber: {}", entityNumber);
        // The always-true filter returns every mirror control with a non-null parameter, whatever
        // its writeback flags.
        return getMirrorFieldConfigsInternal(entityNumber, mirrorParam -> true);
    }

    /**
     * 根据实体编码和操作Key，获取目标实体中该操作下所有启用镜像回写的配置（已验证）
     * <p>
     * 与 {@link #getEnableWritebackConfigsByOp} 的区别在于：
     * <ul>
     *   <li>{@link #getEnableWritebackConfigsByOp}：快速获取，不做验证</li>
     *   <li>本方法：通过 MirrorConfigValidator 进行运行时验证，并校验重复的启用回写配置</li>
     * </ul>
     * </p>
     *
     * @param entityNumber 实体编码
     * @param operationKey 操作Key，如：bos_save, bos_submit，可为 null
     * @return List<MirrorFieldConfig> 启用操作镜像回写的配置列表（已验证）
     */
    @Override
    public List<MirrorFieldConfig> getValidatedEnableWritebackConfigsByOp(String entityNumber, String operationKey) {
        LOG.info("mirrorFieldValidatedQueryByOp start, entityNumber: {}, operationKey: {}", entityNumber, operationKey);
        // The predicate is the same as in getEnableWritebackConfigsByOp, but each matching control
        // is checked by the validator, and one control's errors abort the whole call instead of
        // just skipping that control.
        List<MirrorFieldConfig> configs = getValidatedConfigsInternal(entityNumber, mirrorParam -> {
            if (!mirrorParam.isOpWritebackEnabled()) {
                return false;
            }
            if (StringUtils.isNotEmpty(operationKey)) {
                List<String> operationKeys = parseOperationKeys(mirrorParam.getOperationKeys());
                return operationKeys.contains(operationKey);
            }
            return true;
        });
        // The duplicate check runs only after every config has been built, so a validation error
        // in any control is thrown before duplicates are looked at.
        validateNoDuplicateWritebackConfigs(configs, entityNumber);
        LOG.info("mirrorFieldValidatedQueryByOp finish, entityNumber: {}, operationKey: {}, configCount: {}",
                entityNumber, operationKey, configs.size());
        return configs;
    }

    /**
     * 校验同一目标实体中是否存在多个启用回写且指向相同源实体+左关联字段的镜像配置。
     *
     * @param configs 镜像配置列表
     * @param targetEntityNumber 目标实体编码
     * @throws KDBizException 存在重复的启用回写配置时抛出
     */
    private void validateNoDuplicateWritebackConfigs(List<MirrorFieldConfig> configs, String targetEntityNumber) {
        // 使用 Map 优化：O(n) 时间复杂度
        Map<String, List<String>> key2ControlKeys = new HashMap<>(configs.size());
        // Only configs whose copied writeback flag is on take part; a control picked by the op or
        // event flag with writeback itself off is never reported as a duplicate.
        for (MirrorFieldConfig config : configs) {
            if (config.isWritebackEnabled()) {
                // 组合key: srcEntityNumber + leftJoinField
                String dedupKey = config.getSrcEntityNumber() + "|" + config.getLeftJoinField();
                // Two controls k1 and k2, both with source entity "a" and left join field "f",
                // land on key "a|f" with list [k1, k2]; a null part becomes the text "null"
                // through string concatenation.
                key2ControlKeys.computeIfAbsent(dedupKey, k -> new ArrayList<>()).add(config.getItemKey());
            }
        }

        // 找到有重复的key
        for (Map.Entry<String, List<String>> entry : key2ControlKeys.entrySet()) {
            // The first group found with more than one control throws, and HashMap iteration order
            // decides which group is reported when several conflict.
            if (entry.getValue().size() > 1) {
                String conflictKeys = String.join(", ", entry.getValue());
                // Every key was built with the separator, so the split always yields two elements;
                // the limit of 2 keeps any later '|' inside the second part.
                String[] parts = entry.getKey().split("\\|", 2);
                LOG.warn("mirrorFieldDuplicateConfig found, targetEntityNumber: {}, srcEntityNumber: {}, leftJoinField: {}, conflictControlKeys: {}",
                        targetEntityNumber, parts[0], parts[1], conflictKeys);
                // The four values fill the positional placeholders %1$s to %4$s in the localized
                // message, in the same order as in the log line.
                String errMsg = ResManager.loadKDString(
                        "【重复镜像配置】同一目标实体中存在多个启用回写的镜像配置指向相同源实体且左关联字段相同，请检查镜像配置。"
                                + "目标实体：%1$s，源实体：%2$s，左关联字段：%3$s，冲突的镜像控件标识：%4$s。",
                        "MirrorFieldServiceImpl_1", "hrmp-hbp-business",
                        targetEntityNumber, parts[0], parts[1], conflictKeys);
                // Throwing here means the validated query returns no list at all, not a partial
                // one.
                throw new KDBizException(errMsg);
            }
        }
    }

    /**
     * 根据实体编码，获取目标实体中所有启用事件镜像回写的配置（已验证）
     *
     * @param entityNumber 实体编码
     * @return List<MirrorFieldConfig> 启用事件镜像回写的配置列表（已验证）
     */
    @Override
    public List<MirrorFieldConfig> getValidatedEnableWritebackConfigsByEvent(String entityNumber) {
        LOG.info("mirrorFieldValidatedQueryByEvent start, entityNumber: {}", entityNumber);
        // The event flag selects controls, then validation and the duplicate check run exactly as
        // in the op variant.
        List<MirrorFieldConfig> configs = getValidatedConfigsInternal(entityNumber, MirrorFieldParam::isEventWritebackEnabled);
        validateNoDuplicateWritebackConfigs(configs, entityNumber);
        LOG.info("mirrorFieldValidatedQueryByEvent finish, entityNumber: {}, configCount: {}", entityNumber, configs.size());
        return configs;
    }

    /**
     * 统一的镜像控件配置处理流程
     * <p>
     * 职责：
     *   1. 读取目标实体表单元数据
     *   2. 遍历所有镜像控件
     *   3. 根据过滤条件筛选
     *   4. 委托给处理器处理配置
     *   5. 返回处理后的配置列表
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @param filter 过滤条件
     * @param processor 处理策略
     * @return 处理后的配置列表
     */
    private List<MirrorFieldConfig> processMirrorControls(
            String entityNumber,
            Predicate<MirrorFieldParam> filter,
            MirrorConfigProcessor processor) {

        // The list stays mutable, and it is empty rather than null on every early return, so
        // callers can read its size without a check.
        List<MirrorFieldConfig> configs = new ArrayList<>(2);

        // A blank entity number returns before any metadata is read.
        if (HRStringUtils.isBlank(entityNumber)) {
            LOG.warn("mirrorFieldProcess skip, entityNumber is blank");
            return configs;
        }

        // 1. 读取目标实体的表单元数据
        FormMetadata formMetadata = loadFormMetadata(entityNumber);
        // 1.1 读取目标实体元数据
        EntityMetadata entityMetadata = MetadataUtil.getEntityMetadataByNumber(entityNumber);
        // Both metadata objects are required: the form metadata supplies the controls, and the
        // entity metadata is handed to the processor to turn field and entry ids into keys.
        if (formMetadata == null || entityMetadata == null) {
            LOG.warn("mirrorFieldProcess skip, metadata not found, entityNumber: {}, formMetadata: {}, entityMetadata: {}",
                    entityNumber, formMetadata != null, entityMetadata != null);
            return configs;
        }

        // 2. 遍历所有镜像控件AP并处理
        for (ControlAp<?> item : formMetadata.getItems()) {
            // Only mirror controls are considered, and the output order follows the order of
            // formMetadata.getItems().
            if (!(item instanceof MirrorControlAp)) {
                continue;
            }
            MirrorControlAp controlAp = (MirrorControlAp) item;
            MirrorFieldParam param = controlAp.getMirrorParam();

            // Controls without a parameter are dropped before the filter, so the predicate is
            // never given null.
            if (param == null) {
                continue;
            }

            // 3. 根据过滤条件筛选
            if (!filter.test(param)) {
                continue;
            }

            // 3.1 处理单个配置
            MirrorFieldConfig config = processor.process(controlAp, param, entityMetadata);
            // An exception thrown by the processor (the validated one throws on errors) leaves
            // this loop at once, so later controls are not processed.
            configs.add(config);
        }

        LOG.debug("mirrorFieldProcess result, entityNumber: {}, configCount: {}", entityNumber, configs.size());
        return configs;
    }

    /**
     * 获取镜像字段配置的内部方法（复用核心逻辑）
     *
     * @param entityNumber 目标实体编码
     * @param filter 过滤条件（使用Predicate统一处理）
     * @return List<MirrorFieldConfig> 镜像字段配置列表
     */
    private List<MirrorFieldConfig> getMirrorFieldConfigsInternal(
            String entityNumber,
            Predicate<MirrorFieldParam> filter) {
        // buildMirrorFieldConfig is the processor, so ids are resolved to keys directly against
        // metadata with no validation.
        return processMirrorControls(entityNumber, filter, this::buildMirrorFieldConfig);
    }

    /**
     * 获取经过验证的镜像字段配置列表（内部方法）
     * <p>
     * 与 getMirrorFieldConfigsInternal 的区别在于：
     *   - getMirrorFieldConfigsInternal：快速获取，不验证
     *   - 本方法：通过 MirrorConfigValidator 进行运行时验证
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @param filter 过滤条件（使用Predicate统一处理）
     * @return List<MirrorFieldConfig> 镜像配置列表（已验证）
     * @throws KDBizException 当存在验证失败时抛出
     */
    private List<MirrorFieldConfig> getValidatedConfigsInternal(
            String entityNumber,
            Predicate<MirrorFieldParam> filter) {
        // A new MirrorConfigValidator is created for each control, and it receives the control key
        // so its messages can name the control.
        return processMirrorControls(entityNumber, filter, (controlAp, param, entityMetadata) -> {
            // 执行运行时验证
            ValidationResult result = new MirrorConfigValidator()
                    .validateRuntime(param, entityMetadata, controlAp.getKey());

            // 记录警告日志
            if (result.hasWarnings()) {
                // Warnings are only logged, joined by CRLF, and do not stop the build.
                LOG.warn("mirrorFieldValidate warnings, controlKey: {}, warnings: {}",
                        controlAp.getKey(), String.join("\r\n", result.getWarnings()));
            }

            // 如果有错误，抛出异常
            if (result.hasErrors()) {
                // The errors of the first failing control become a single exception, joined by
                // CRLF.
                throw new KDBizException(String.join("\r\n", result.getErrors()));
            }

            // 构建配置
            return buildConfigFromValidationResult(controlAp, param, result);
        });
    }

    /**
     * 构建基础镜像配置
     * <p>
     * 构建从 MirrorControlAp 和 MirrorFieldParam 中提取的基础配置项。
     * 这些配置项在 buildMirrorFieldConfig 和 buildConfigFromValidationResult 中是共用的。
     * </p>
     *
     * @param controlAp 镜像控件AP
     * @param param 镜像参数
     * @return 基础配置对象
     */
    private MirrorFieldConfig buildBaseConfig(MirrorControlAp controlAp, MirrorFieldParam param) {
        // Every value here comes straight from the control or the parameter, and only the filter
        // string is deserialized; the resolved keys, the field list and the key map are left for
        // the two callers to fill.
        MirrorFieldConfig config = new MirrorFieldConfig();

        // 设置控件基本信息
        config.setItemId(controlAp.getId());
        config.setItemKey(controlAp.getKey());
        config.setItemName(controlAp.getName());

        // 设置源实体信息
        config.setSrcFormId(param.getSrcFormId());
        config.setSrcFormNumber(param.getSrcFormNumber());
        config.setSrcEntityNumber(param.getSrcEntityNumber());

        // 设置镜像类型
        config.setMirrorType(param.getMirrorType());

        // 设置镜像容器（字段/分录）
        config.setMirContainerId(param.getMirContainerId());

        // 设置配置信息
        config.setLoadMirData(param.isLoadMirDataEnabled());
        // This copied flag is the one validateNoDuplicateWritebackConfigs reads, not the op or
        // event flags.
        config.setWritebackEnabled(param.isWritebackEnabled());
        config.setWritebackType(param.getWritebackType());
        // The parsed list is stored, so "bos_save,bos_submit" becomes [bos_save, bos_submit] on
        // the config.
        config.setOperationKeys(parseOperationKeys(param.getOperationKeys()));

        // 设置关联关系
        config.setLeftJoinField(param.getLeftJoinField());
        config.setRightJoinField(param.getRightJoinField());

        // 设置镜像字段配置（原始数据）
        config.setMirrorFields(param.getMirrorFields());

        // 设置镜像主键字段ID
        config.setMirPkFieldId(param.getMirPkFieldId());

        // 解析过滤条件
        resolveFilterCondition(config, param);

        return config;
    }

    /**
     * 构建镜像字段配置对象
     * <p>
     * 从镜像控件AP和参数构建完整的 MirrorFieldConfig 对象，
     * 包括：控件基本信息、源实体信息、关联字段、镜像字段配置等。
     * 此方法在 getMirrorFieldConfigsInternal 中被调用，
     * 不进行额外的验证逻辑。
     * </p>
     *
     * @param controlAp 镜像控件AP
     * @param param 镜像参数
     * @param mirEntityMetadata 目标实体元数据（用于将字段ID解析为key）
     * @return 镜像字段配置对象
     */
    private MirrorFieldConfig buildMirrorFieldConfig(MirrorControlAp controlAp, MirrorFieldParam param, EntityMetadata mirEntityMetadata) {
        // The order matters because resolveMirrorFields reads the entry key set by
        // resolveMirEntryKey; running it first would make entry mirrors stop early with no key
        // map.
        MirrorFieldConfig config = buildBaseConfig(controlAp, param);

        // 解析镜像主键ID -> key
        resolveMirPkFieldKey(config, param, mirEntityMetadata);
        // 解析分录实体key
        resolveMirEntryKey(config, param, mirEntityMetadata);
        // 解析镜像字段列表及字段映射
        resolveMirrorFields(config, param, mirEntityMetadata);

        return config;
    }

    /**
     * 从验证结果构建配置对象
     * <p>
     * 使用 MirrorConfigValidator 的验证结果构建完整的 MirrorFieldConfig 对象。
     * 此方法在 getValidatedConfigsInternal 中被调用。
     * </p>
     *
     * @param controlAp 镜像控件AP
     * @param param 镜像参数
     * @param validationResult 验证结果
     * @return 镜像字段配置对象
     */
    private MirrorFieldConfig buildConfigFromValidationResult(MirrorControlAp controlAp,
			MirrorFieldParam param, ValidationResult validationResult) {
        // The validated path takes the field list, the keys and the key map from the validator
        // instead of resolving them itself; the key map is its filtered version.
        MirrorFieldConfig config = buildBaseConfig(controlAp, param);

        // 从验证结果设置已验证的字段列表
        config.setMirrorFieldList(validationResult.getMirrorFieldList());
        config.setMirPkFieldKey(validationResult.getMirPkFieldKey());
        config.setMirEntryKey(validationResult.getMirEntryKey());
        config.setMirKey2SrcKey(validationResult.getMirKey2SrcKeyFiltered());

        return config;
    }

    /**
     * 读取指定实体编码的表单元数据
     * <p>
     * 本方法通过以下步骤读取元数据：
     * <ol>
     *   <li>利用 MetadataDao 获取元数据的Id</li>
     *   <li>利用 MetadataDao 读取运行时元数据</li>
     * </ol>
     * </p>
     *
     * @param entityNumber 目标实体编码
     * @return FormMetadata 目标实体的表单元数据
     */
    private FormMetadata loadFormMetadata(String entityNumber) {
        // The form id is looked up by number in the Form category, and its runtime metadata is
        // read and cast to FormMetadata.
        return (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
                MetaCategory.Form);
    }

    /**
     * 解析 operationKeys，将逗号分隔的字符串转为列表
     *
     * @param operationKeysStr 原始字符串，如 bos_save,bos_submit
     * @return List<String> operationKey 列表
     */
    private static List<String> parseOperationKeys(String operationKeysStr) {
        // The result is never null and stays mutable; an empty input gives an empty list.
        List<String> operationKeys = new ArrayList<>(8);
        if (StringUtils.isEmpty(operationKeysStr)) {
            return operationKeys;
        }
        // Java's split drops trailing empty pieces, so "a,b," gives [a, b]; the empty middle piece
        // of "a,,b" is removed by the isNotEmpty check, and the pieces that remain are trimmed.
        String[] operationKeyArr = operationKeysStr.split(",");
        for (String operationKey : operationKeyArr) {
            if (StringUtils.isNotEmpty(operationKey)) {
                operationKeys.add(operationKey.trim());
            }
        }
        return operationKeys;
    }

    /**
     * 解析镜像分录标识 mirEntryKey
     *
     * @param config 要设置字段的配置对象
     * @param mirrorParam 镜像参数
     * @param mirEntityMetadata 目标实体元数据
     */
    private void resolveMirEntryKey(MirrorFieldConfig config,
                                    MirrorFieldParam mirrorParam,
                                    EntityMetadata mirEntityMetadata) {
        // The key is resolved only for entry mirrors that have a container id; otherwise
        // mirEntryKey stays unset, and resolveMirrorFields then returns early for entry mirrors.
        if(!mirrorParam.isMirrorEntry() || StringUtils.isEmpty(mirrorParam.getMirContainerId())){
            return;
        }
        String entryKey = MetadataUtil.resolveEntryKeyById(mirrorParam.getMirContainerId(),mirEntityMetadata);
        config.setMirEntryKey(entryKey);
    }

    /**
     * 解析镜像字段配置。
     * <p>
     * 用于解析 mirrorFields JSON字符串并填充 mirKey2SrcKey 字段，
     * 构建目标字段Key->源字段Key的映射关系。
     * </p>
     * @param config 要设置字段的配置对象
     * @param mirrorParam 镜像参数
     * @param mirEntityMetadata 目标实体元数据（用于将目标字段ID转换为Key）
     */
    private void resolveMirrorFields(MirrorFieldConfig config, MirrorFieldParam mirrorParam, EntityMetadata mirEntityMetadata) {

        // The mirrorFields JSON is parsed into MirrorField objects; null or empty leaves both the
        // field list and the key map unset.
        List<MirrorField> mirrorFields = MirrorControlUtil.fromJsonString(mirrorParam.getMirrorFields());
        if (mirrorFields == null || mirrorFields.isEmpty()) {
            LOG.debug("mirrorFieldResolve skip, mirrorFields is empty, controlKey: {}", config.getItemKey());
            return;
        }
        // The field list is set before the metadata checks, so a config can carry its fields even
        // when the key map below is never built.
        config.setMirrorFieldList(mirrorFields);

        // 读取源实体元数据用于转换
        EntityMetadata srcEntityMetadata = MetadataUtil.getEntityMetadataByNumber(mirrorParam.getSrcEntityNumber());
        // Without the source metadata no source id can become a key, so the method returns with
        // only the field list set.
        if (srcEntityMetadata == null || mirEntityMetadata == null) {
            LOG.warn("mirrorFieldResolve skip, srcEntityMetadata not found, srcEntityNumber: {}, controlKey: {}", mirrorParam.getSrcEntityNumber(), config.getItemKey());
            return;
        }

        // 将字段ID转为字段Key，构建目标字段Key -> 源字段Key 的映射
        Map<String, String> rawMap = MetadataUtil.resolveMirKey2SrcKeyMap(mirrorFields, mirEntityMetadata, srcEntityMetadata);
        // An empty map from MetadataUtil leaves mirKey2SrcKey unset rather than set to an empty
        // map.
        if (rawMap.isEmpty()) {
            LOG.debug("mirrorFieldResolve skip, mirKey2SrcKeyMap is empty, controlKey: {}", config.getItemKey());
            return;
        }

        // 获取源实体类型用于过滤
        MainEntityType srcMainEntityType = EntityMetadataCache.getDataEntityType(mirrorParam.getSrcEntityNumber());
        // The source runtime entity type is what the final filter compares target keys against.
        if (srcMainEntityType == null) {
            LOG.warn("mirrorFieldResolve skip, srcMainEntityType not found, srcEntityNumber: {}, controlKey: {}", mirrorParam.getSrcEntityNumber(), config.getItemKey());
            return;
        }

        // 获取目标实体类型：镜像分录时取分录类型，否则取主实体类型
        EntityType mirEntityType;
        // Entry mirrors need the entry's own type, taken from getAllEntities by entry key; other
        // mirrors use the main entity type.
        if (config.isMirrorEntry()) {
            // An empty entry key returns without a warning, so mirKey2SrcKey stays unset.
            if (!StringUtils.isNotEmpty(config.getMirEntryKey())) {
                return;
            }
            // 取目标实体的分录类型
            MainEntityType mirMainEntityType = EntityMetadataCache.getDataEntityType(mirEntityMetadata.getKey());
            mirEntityType = mirMainEntityType.getAllEntities().get(config.getMirEntryKey());
        } else {
            mirEntityType = EntityMetadataCache.getDataEntityType(mirEntityMetadata.getKey());
        }
        // A missing entry or entity type is logged and leaves the key map unset.
        if (mirEntityType == null) {
            LOG.warn("mirrorFieldResolve skip, mirEntityType not found, mirEntryKey: {}, controlKey: {}", config.getMirEntryKey(), config.getItemKey());
            return;
        }

        // 按源/目标实体类型过滤映射
        Map<String, String> mirKey2SrcKey = MetadataUtil.filterKeysByEntityType(rawMap, mirEntityType, srcMainEntityType);
        // Only the filtered map is stored; the raw map from field ids is discarded.
        config.setMirKey2SrcKey(mirKey2SrcKey);
    }

    /**
     * 解析镜像主键ID -> mirPkFieldKey
     *
     * @param config 要设置字段的配置对象
     * @param mirrorParam 镜像参数
     * @param mirEntityMetadata 目标实体元数据
     */
    private void resolveMirPkFieldKey(MirrorFieldConfig config,
                                      MirrorFieldParam mirrorParam,
                                      EntityMetadata mirEntityMetadata) {

        // An empty primary key field id leaves mirPkFieldKey unset.
        if (StringUtils.isEmpty(mirrorParam.getMirPkFieldId())) {
            return;
        }

        String mirPkFieldKey = MetadataUtil.resolveFieldKeyById(mirrorParam.getMirPkFieldId(), mirEntityMetadata);
        config.setMirPkFieldKey(mirPkFieldKey);

    }

    /**
     * 解析镜像参数中的过滤条件
     * <p>
     * 过滤条件用于筛选满足条件的源数据。
     * </p>
     *
     * @param config 要设置字段的配置对象
     * @param mirrorParam 镜像参数
     */
    private void resolveFilterCondition(MirrorFieldConfig config, MirrorFieldParam mirrorParam) {

        // An empty filter string leaves the filter condition unset instead of deserializing it.
        if (StringUtils.isEmpty(mirrorParam.getFilter())) {
            return;
        }

        // 对过滤条件JSON字符串进行反序列化
        FilterCondition filterCondition = SerializationUtils.fromJsonString(mirrorParam.getFilter(), FilterCondition.class);
        // The deserialized FilterCondition is stored as it is, with no check of its fields.
        config.setFilterCondition(filterCondition);

    }

    /**
     * 构建镜像回写数据
     * <p>
     * 根据目标实体数据列表和镜像配置，构建 {@link MirrorWritebackData}。
     * 目标数据列表为空时返回空的回写数据。
     * </p>
     *
     * @param targetDataList 目标实体数据列表（待被镜像字段回写的数据）
     * @param config 镜像字段配置
     * @return MirrorWritebackData 回写数据，包含以下内容：
     *         <ul>
     *           <li>sourceDataList: 源实体数据列表</li>
     *           <li>sourceIdToTargetIndexMap: 源数据ID -> 目标索引的映射</li>
     *         </ul>
     */
    @Override
    public MirrorWritebackData buildWritebackData(List<DynamicObject> targetDataList, MirrorFieldConfig config) {
        // The count is computed with a null guard so that the start line can be logged before the
        // empty check.
        LOG.info("mirrorBuildWriteback start, dataCount: {}, controlKey: {}", targetDataList != null ? targetDataList.size() : 0, config.getItemKey());
        // A null or empty target list returns the no-argument MirrorWritebackData, whose getters
        // return empty collections.
        if (targetDataList == null || targetDataList.isEmpty()) {
            LOG.debug("mirrorBuildWriteback skip, targetDataList is empty");
            return new MirrorWritebackData();
        }
        // A new builder is made for each call, so no writeback state is kept on this service.
        return new WritebackDataBuilder(targetDataList, config).build();
    }

}
