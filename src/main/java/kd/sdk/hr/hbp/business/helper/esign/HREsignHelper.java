/*
 * Thin client over a remote e-sign keyword-mapping service. Every public method logs its arguments
 * and then forwards them through DispatchServiceHelper.invokeBizService to the service named by
 * the three ESIGN_SERVICE constants, giving a remote method name and casting the untyped result to
 * the declared return type. The methods share no state beyond those constants and the logger, so
 * they can be called in any order. Only the page methods do local work:
 * buildCommonVariablePageParams merges the remote page parameters with the calling view's custom
 * parameters, and showCommonVariablePage uses that map to open the keyword list page in a new main
 * tab.
 */
package kd.sdk.hr.hbp.business.helper.esign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.sdk.annotation.SdkService;

/**
 * HR电子签相关服务helper
 */
@SdkService(name = "HR电子签服务")
public class HREsignHelper {

    /**
     * Every public method logs its inputs at info level before dispatching, so a request shows in
     * the log even when the remote call then throws.
     */
    private static final Log LOGGER = LogFactory.getLog(HREsignHelper.class);

    /**
     * 电子签依赖的服务
     */
    private static final String ESIGN_SERVICE_CLOUD = "hrmp";
    /**
     * Together with the cloud and service name, this value addresses the remote service on every
     * dispatch. The same app value is also handed to the opened page as its ServiceAppId custom
     * parameter.
     */
    private static final String ESIGN_SERVICE_APP = "hrcs";
    private static final String ESIGN_SERVICE_NAME = "IHRCSKeywordMappingService";

    /**
     * 页面标识
     */
    private static final String PAGE_COMMON_VARIABLE = "hrcs_commonvariable";

    /**
     * 拼装关键字配置界面参数，可附带二次开发界面参数
     *
     * @param view            视图
     * @param varMappingSceneId 业务配置
     * @param mainEntityNumber  业务主单据
     * @return 界面上下文参数
     */
    public static Map<String, Object> buildCommonVariablePageParams(IFormView view, long varMappingSceneId, String mainEntityNumber, String mainEntityName) {
        LOGGER.info("HREsignHelper.buildCommonVariablePageParams varMappingSceneId: {}, mainEntityNumber: {}", varMappingSceneId, mainEntityNumber);
        // The remote result arrives as Object and is cast without a check. If the service returns
        // something other than a Map, the cast throws here. Wrong key or value types show up only
        // later, when entries are read.
        Map<String, Object> params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "buildCommonVariablePageParams", new Object[]{varMappingSceneId, mainEntityNumber, mainEntityName});

        // A null or empty remote answer is replaced by a new mutable map, so the merge below
        // always has a target.
        if (HRMapUtils.isEmpty(params)) {
            params = new HashMap<>(16);
        }
        // The view's own custom parameters are merged last, so the calling page's value wins on a
        // key clash. For example, a remote entry A=1 and a view entry A=2 give A=2.
        params.putAll(view.getFormShowParameter().getCustomParams());
        return params;
    }

    /**
     * 打开关键字配置界面。
     *
     * @param view            视图
     * @param varMappingSceneId 业务配置
     * @param mainEntityNumber  业务主单据
     */
    public static void showCommonVariablePage(IFormView view, long varMappingSceneId, String mainEntityNumber, String mainEntityName) {
        LOGGER.info("HREsignHelper.showCommonVariablePage varMappingSceneId: {}, mainEntityNumber: {}", varMappingSceneId, mainEntityNumber);
        final ListShowParameter listShowParameter = new ListShowParameter();

        // 构建界面上下文
        listShowParameter.setCustomParams(buildCommonVariablePageParams(view, varMappingSceneId, mainEntityNumber, mainEntityName));

        // 设置业务配置并为PageId加上唯一标识
        listShowParameter.setBillFormId(PAGE_COMMON_VARIABLE);
        // The page id is the hash code of the caller's page id followed by the page identifier, so
        // reopening from the same view reuses the same id. For example, a hash of -42 gives
        // "-42hrcs_commonvariable". Two views whose page ids share a hash code get the same id.
        listShowParameter.setPageId(view.getPageId().hashCode() + PAGE_COMMON_VARIABLE);
        // This is set after the merged map is installed, so it overrides any ServiceAppId key that
        // map carries.
        listShowParameter.setCustomParam("ServiceAppId", ESIGN_SERVICE_APP);
        // The list opens as a new tab of the main page.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        view.showForm(listShowParameter);
    }

    /**
     * 获取业务配置下所有系统变量和自定义关键字
     *
     * @param varMappingSceneId 业务配置
     * @return 自定义变量及系统变量动态对象
     */
    public static DynamicObject[] getCommonVariableBySceneId(long varMappingSceneId) {
        LOGGER.info("HREsignHelper.getCommonVariableBySceneId varMappingSceneId: {}", varMappingSceneId);
        // Whatever array the service sends is returned after an unchecked cast. A null answer is
        // returned as null.
        return (DynamicObject[]) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getCommonVariableBySceneId", new Object[]{varMappingSceneId});
    }

    /**
     * 获取业务标识下所有业务配置
     *
     * @param bizappId 业务标识
     * @return 业务配置动态对象
     */
    public static DynamicObject[] getVarMappingSceneByBizappId(String bizappId) {
        LOGGER.info("HREsignHelper.getVarMappingSceneByBizappId bizappId: {}", bizappId);
        // The bizappId is forwarded unchanged, with no local checks.
        return (DynamicObject[]) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getVarMappingSceneByBizappId", new Object[]{bizappId});
    }

    /**
     * 获取关键字
     *
     * @param ids 关键字ID列表
     * @return 关键字信息
     */
    public static Map<Long, DynamicObject> getCommonVariableById(List<Long> ids) {
        LOGGER.info("HREsignHelper.getCommonVariableById ids: {}", ids);
        // The whole ids list travels as one argument, so the Object array has a single element.
        // The returned map is keyed by keyword id.
        return (Map<Long, DynamicObject>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getCommonVariableById", new Object[]{ids});
    }

    /**
     * 获取业务配置下系统变量的值以及用户配置的关键字KV
     *
     * @param varMappingSceneId    业务配置
     * @param mainEntityBusiDataId 主实体业务数据ID
     * @param paramIds             变量参数列表
     * @param customizeKVs         用户自定义字段和表达式
     * @return 系统变量id和值
     */
    public static Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId, List<Long> paramIds, Map<String, String> customizeKVs) {
        LOGGER.info("HREsignHelper.getKeyWordRepMapWithCustom varMappingSceneId: {}, mainEntityBusiDataId: {}, paramIds: {}, customizeKVs: {}",
                varMappingSceneId, mainEntityBusiDataId, paramIds, customizeKVs);
        // This overload and the one that takes subEntityDyMap call the same remote method name.
        // They differ only in argument count: four here, five there.
        return (Map<Long, String>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getKeyWordRepMapWithCustom", new Object[]{varMappingSceneId, mainEntityBusiDataId, paramIds, customizeKVs});
    }

    /**
     * 获取业务配置下系统变量的值以及用户配置的关键字KV<br>
     * 需要指定子实体的场景以及子实体动态对象
     *
     * @param varMappingSceneId    业务配置
     * @param mainEntityBusiDataId 主实体业务数据ID
     * @param subEntityDyMap       子实体动态对象
     * @param paramIds             变量参数列表
     * @param customizeKVs         用户自定义字段和表达式
     * @return 系统变量id和值
     */
    public static Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId, Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        // The null check only protects the log statement. A null subEntityDyMap is still sent to
        // the service as it is.
        LOGGER.info("HREsignHelper.getKeyWordRepMapWithCustom varMappingSceneId: {}, mainEntityBusiDataId: {}, subEntityDyMap.size: {}, paramIds: {}, customizeKVs: {}",
                varMappingSceneId, mainEntityBusiDataId, subEntityDyMap == null ? null : subEntityDyMap.size(), paramIds, customizeKVs);
        return (Map<Long, String>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getKeyWordRepMapWithCustom", new Object[]{varMappingSceneId, mainEntityBusiDataId, subEntityDyMap, paramIds, customizeKVs});
    }

    /**
     * 获取业务配置下系统变量的值以及用户配置的关键字KV
     *
     * @param varMappingSceneId     业务配置
     * @param mainEntityBusiDataDyn 主实体业务数据
     * @param paramIds              变量参数列表
     * @param customizeKVs          用户自定义字段和表达式
     * @return 系统变量id和值
     */
    public static Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn, List<Long> paramIds, Map<String, String> customizeKVs) {
        // Only the id field of the main data object is logged. A null object is logged as null and
        // still forwarded unchanged.
        LOGGER.info("HREsignHelper.getKeyWordRepMapWithCustomByDyn varMappingSceneId: {}, mainEntityBusiDataDyn.id: {}, paramIds: {}, customizeKVs: {}",
                varMappingSceneId, mainEntityBusiDataDyn == null ? null : mainEntityBusiDataDyn.getLong("id"), paramIds, customizeKVs);
        return (Map<Long, String>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getKeyWordRepMapWithCustomByDyn", new Object[]{varMappingSceneId, mainEntityBusiDataDyn, paramIds, customizeKVs});
    }

    /**
     * 获取业务配置下系统变量的值以及用户配置的关键字KV<br>
     * 需要指定子实体的场景以及子实体动态对象
     *
     * @param varMappingSceneId     业务配置
     * @param mainEntityBusiDataDyn 主实体业务数据动态对象
     * @param subEntityDyMap        子实体列表动态对象[分录Key, 分录动态对象]
     * @param paramIds              变量参数列表
     * @param customizeKVs          用户自定义字段和表达式
     * @return 系统变量id和值
     */
    public static Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn, Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        LOGGER.info("HREsignHelper.getKeyWordRepMapWithCustomByDyn varMappingSceneId: {}, mainEntityBusiDataDyn.id: {}, subEntityDyMap.size: {}, paramIds: {}, customizeKVs: {}",
                varMappingSceneId, mainEntityBusiDataDyn == null ? null : mainEntityBusiDataDyn.getLong("id"), subEntityDyMap == null ? null : subEntityDyMap.size(), paramIds, customizeKVs);
        // Unlike the id-based variant, this one takes data objects the caller has already loaded
        // and sends them as they are. The result maps variable ids to their values.
        return (Map<Long, String>) DispatchServiceHelper.invokeBizService(ESIGN_SERVICE_CLOUD, ESIGN_SERVICE_APP, ESIGN_SERVICE_NAME,
                "getKeyWordRepMapWithCustomByDyn", new Object[]{varMappingSceneId, mainEntityBusiDataDyn, subEntityDyMap, paramIds, customizeKVs});
    }
}
