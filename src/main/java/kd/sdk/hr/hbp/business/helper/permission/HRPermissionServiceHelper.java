/*
 * Exposes HR data permission queries, business permission queries and permission management
 * operations as static methods with no shared state, so no call order is imposed here. Each method
 * picks one of three service names, names its target with a string literal equal to its own Java
 * name, and passes the app code, that service name, the literal and its own arguments in declared
 * order to HRMServiceHelper.invokeHRMPService. The Object that comes back is cast to the declared
 * return type, or dropped for the two void methods. Renaming a Java method does not change the
 * remote target; only the literal does.
 */
package kd.sdk.hr.hbp.business.helper.permission;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.sdk.annotation.SdkService;

@SdkService(name = "权限服务")
public class HRPermissionServiceHelper {
    /**
     * App code passed first to every call in this class, so changing it redirects all of them at
     * once.
     */
    private static final String PERM_SERVICE_APP = "hrcs";
    /**
     * Service used for rule-level checks: record matching, rule scripts, QFilter rules, property
     * keys and field control rules.
     */
    private static final String PERM_SYS_SERVICE_NAME = "IHRCSDataPermissionService";
    /**
     * Service used for authorized orgs, org teams, struct projects, dimension values, user counts
     * and user lists.
     */
    private static final String PERM_BIZ_SERVICE_NAME = "IHRCSBizDataPermissionService";
    /**
     * Service used for writes and configuration: user roles, permission files, entity control and
     * forbid or related permission records.
     */
    private static final String PERM_MANAGE_SERVICE_NAME = "IHRCSPermManageService";

    /**
     * 匹配某个数据主体记录对当前用户是否有权限
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param qFilters 过滤条件
     * @param customParam 冗余Map
     */
    public static Map<Object,Boolean> matchDataRule(long userId, String appId, String entityNumber,
                                              String permItemId, QFilter[] qFilters, Map<String, Object> customParam){
        // The qFilters array and customParam map each travel as one argument; the cast to
        // Map<Object,Boolean> is unchecked, so a wrong key or value type surfaces only as
        // ClassCastException when an entry is read.
        return (Map<Object,Boolean>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "matchDataRule",userId,appId,entityNumber,permItemId,qFilters,customParam);
    }

    /**
     * 获取数据权限脚本
     * @param customParam 冗余Map
     */
    public static String getDataRuleScript(Long userId, String appId, String entityNum,
                                               String permItemId, Map<String, Object> customParam){
        // userId is a boxed Long here, unlike getDataRule, so a null id reaches the service
        // unchanged; the reply is cast to String.
        return (String) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "getDataRuleScript",userId,appId,entityNum,permItemId,customParam);
    }

    /**
     * 获取数据权限过滤条件
     * @param customParam 冗余Map
     */
    public static QFilter getDataRule(long userId, String appId, String entityNumber,
                                      String permItemId, Map<String, Object> customParam){
        // The primitive userId is boxed to Long inside the argument array; a null reply passes the
        // cast and reaches the caller as a null QFilter.
        return (QFilter) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "getDataRule",userId,appId,entityNumber,permItemId,customParam);
    }

    /**
     * 获取基础资料属性的数据权限过滤条件
     * @param parentEntityNumber 父实体编码
     * @param propFullKey 基础资料属性FullKey
     * @param customParam 冗余Map
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber,
                                        String propFullKey, String permItemId, Map<String, Object> customParam){
        // propFullKey sits between parentEntityNumber and permItemId; arguments are positional, so
        // reordering them here changes what the service receives.
        return (QFilter) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "getDataRuleForBdProp",userId,appId,parentEntityNumber,propFullKey,permItemId,customParam);
    }

    /**
     * 获取字段权限控制
     * @param customParam 冗余Map
     */
    public static FieldControlRules getFieldControlRules(long userId,String appId,String entityNum,
                                                          Map<String, Object> customParam){
        // No permission item id is passed, only user, app, entity and customParam, and the reply
        // is cast to FieldControlRules.
        return (FieldControlRules) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "getFieldControlRules",userId,appId,entityNum,customParam);
    }

    /**
     * 获取含有数据规则设置的基础资料属性编码
     * @param customParam 冗余Map
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId,String appId,String entityNum,Map<String, Object> customParam){
        // The cast to Set<String> is unchecked, so a non-string element fails only when it is read
        // as a String.
        return (Set<String>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_SYS_SERVICE_NAME,
                "getMulBdPropKeysByHasSetDataRule",userId,appId,entityNum,customParam);
    }

    /**
     * 获取当前用户所有的被授权给角色的管理组织信息数据
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param propKey 属性Key
     * @param customParam 冗余Map
     */
    public static AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId,
                                                       String propKey, Map<String, Object> customParam){
        // Switches to the business service; userId is a Long and propKey is passed before
        // customParam.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserAdminOrgs",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取当前用户所有的被授权给角色的管理组织信息数据，使用F7的方式
     */
    public static AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                       String propKey, Map<String, Object> customParam){
        // Takes the same six arguments as getUserAdminOrgs; only the method-name literal differs,
        // so the two must not be swapped.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserAdminOrgsF7",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取当前用户所有角色下的管理组织（带下级）
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param propKey 属性Key
     * @param customParam 冗余Map
     */
    public static AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId,
                                                       String propKey, Map<String, Object> customParam){
        // Same arguments as getUserAdminOrgs, but the target literal and the cast type are the
        // WithSub variants.
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserAdminOrgsWithSub",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取当前用户所有的被授权给角色的管理组织（带下级），使用F7的方式
     */
    public static AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber, String permItemId,
                                                     String propKey, Map<String, Object> customParam){
        // Combines the F7 and WithSub variants; the reply is cast to AuthorizedOrgResultWithSub.
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserAdminOrgsF7WithSub",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取当前用户所有的有权限的组织团队数据
     */
    public static AuthorizedOrgTeamResult getUserOrgTeams(Long userId, String appId, String entityNumber, String permItemId,
                                                       String propKey, Map<String, Object> customParam){
        // Org team lookup with the same argument layout as the admin org calls, cast to
        // AuthorizedOrgTeamResult.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserOrgTeams",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取当前用户所有的有权限的组织团队数据，使用F7的方式
     */
    public static AuthorizedOrgTeamResult getUserOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                        String propKey, Map<String, Object> customParam){
        // F7 form of getUserOrgTeams; arguments are identical and only the method literal changes.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserOrgTeamsF7",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取可管控的数据范围 （可选维度）
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param dimNumber 维度的编码
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId,
                                             String dimNumber){
        // Passes five arguments and no customParam, with dimNumber naming the dimension whose
        // values are returned.
        return (DimValueResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getEntityDimValue",userId,appId,entityNumber,permItemId,dimNumber);
    }

    /**
     * 获取可管控的数据范围 （可选维度）(带下级)
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param dimNumber 维度的编码
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId,
                                                   String dimNumber){
        // Same five arguments as getEntityDimValue; only the literal and the cast type
        // DimValueResultWithSub differ.
        return (DimValueResultWithSub) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getEntityDimValueWithSub",userId,appId,entityNumber,permItemId,dimNumber);
    }

    /**
     * 获取被赋予的角色的结构化项目配置数据
     * @param userId 用户ID
     * @param appId  应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param propKey 属性Key
     * @param customParam 冗余Map
     */
    public static AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId,
                                                               String propKey, Map<String, Object> customParam){
        // Struct project lookup using the six-argument layout, with the reply cast to
        // AuthorizedStructResult.
        return (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserStructProjects",userId,appId,entityNumber,permItemId,propKey,customParam);
    }


    /**
     * 获取被赋予的角色的结构化项目配置数据，使用F7的方式
     */
    public static AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                               String propKey, Map<String, Object> customParam){
        // F7 form of getUserStructProjects with identical arguments and cast.
        return (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserStructProjectsF7",userId,appId,entityNumber,permItemId,propKey,customParam);
    }

    /**
     * 获取有权限的用户数
     * @param appId 应用Id
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     */
    public static int getUserCount(String appId, String entityNumber, String permItemId) {
        // Takes no user id. Casting the Object reply with (int) first casts to Integer and then
        // unboxes, so a null reply throws NullPointerException and a Long reply throws
        // ClassCastException.
        return (int) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserCount",appId,entityNumber,permItemId);
    }

    /**
     * 分页获取用户可管控的数据范围 （可选维度）
     * @param appId 应用Id
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     * @param dimNumber 维度的编码
     * @param page 分页第几页
     * @param pageSize 分页页大小
     */
    public static Map<Long,DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId,
                                             String dimNumber, int page, int pageSize){
        // page and pageSize are boxed to Integer and passed unchanged, with no range checks here;
        // the reply is cast, unchecked, to a map keyed by Long.
        return (Map<Long,DimValueResult>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserDimValue",appId,entityNumber,permItemId,dimNumber,page,pageSize);
    }

    /**
     * 获取管理组织下的用户列表
     * @param appId 应用ID
     * @param entityNumber 实体编码
     * @param roleNumber 角色编码
     * @param adminOrgId 管理组织ID
     */
    public static HrApiResponse<Map<String,Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId){
        // adminOrgId is a boxed Long, so null is forwarded as is; the reply is cast to a generic
        // HrApiResponse without checking its payload type.
        return (HrApiResponse<Map<String,Object>>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserListByAdminOrg",appId,entityNumber,roleNumber,adminOrgId);
    }

    /**
     * 判断用户对实体是否有权限
     * @param userId 用户ID
     * @param appId 应用ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @param propValueMap key:属性编码 value:属性值
     */
    public static boolean hasDataPermByPropValues(long userId, String appId, String entityNumber,
                                                    String permItemId, Map<String,Object> propValueMap){
        // The Object reply is unboxed to boolean, so a null reply throws NullPointerException
        // instead of returning false.
        return (boolean) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "hasDataPermByPropValues",userId,appId,entityNumber,permItemId,propValueMap);
    }

    /**
     * 筛选被角色赋权维度值分配的用户列表
     * @param roleNumber 角色编码
     * @param appId 应用ID
     * @param entityNumber 实体标识
     * @param dimValList 维度值集合
     */
    public static Map<String,Object> getUserListByDim(String roleNumber, String appId, String entityNumber,
                                                    Map<String,List<Object>> dimValList){
        // The whole dimValList map of lists goes over as one argument; roleNumber comes first,
        // ahead of appId.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getUserListByDim",roleNumber,appId,entityNumber,dimValList);
    }

    /**
     * 获取自定义的组织树下的权限属性配置
     * @param entityNumber 实体编码
     */
    public static String getOrgTreePermPropCfg(String entityNumber){
        // Takes only entityNumber, with no user or app, and returns the reply cast to String.
        return (String) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "getOrgTreePermPropCfg",entityNumber);
    }

    /**
     * 判断当前实体是否忽略实体数据规则
     * @param appId 应用ID
     * @param entityNumber 实体编码
     */
    public static boolean isIgnoreEntityDataRule(String appId, String entityNumber){
        // Unboxes the reply to boolean, so the service must return a non-null Boolean or the call
        // throws.
        return (boolean) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_BIZ_SERVICE_NAME,
                "isIgnoreEntityDataRule",appId,entityNumber);
    }

    /**
     * 批量删除用户和角色关系
     * @param userList 用户ID集合
     * @param roleList 角色编号集合
     */
    public static HrApiResponse batchDeleteUserRole(List<Long> userList, List<String> roleList){
        // First call to the management service; the two lists are passed as two separate
        // arguments, and the reply is returned as a raw HrApiResponse.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchDeleteUserRole",userList,roleList);
    }

    /**
     * 批量保存角色用户关系
     * @param assignList 用户角色分配集合
     */
    public static HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignList){
        // The whole list of assignment beans is sent as one argument in a single call.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchUserAssignRole",assignList);
    }

    /**
     * 用户分配角色
     * @param userId 用户ID
     * @param roleNumber 角色编码
     * @param validStart 生效日期
     * @param validEnd 失效日期
     * @param isCustomData 是否自定义管控数据
     * @param bucaPermData 业务单元权限数据
     * @param creatorId 创建人ID
     */
    public static HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd,
                                 boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId){
        // Seven positional arguments; isCustomData is boxed to Boolean, while the Date and Long
        // values may be null and are forwarded unchanged.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "userAssignRole",userId,roleNumber,validStart,validEnd,isCustomData,bucaPermData,creatorId);
    }

    /**
     * 删除用户的角色信息
     * @param userId 用户ID
     * @param roleNumber 角色编码
     */
    public static HrApiResponse deleteUserRole(long userId, String roleNumber){
        // The primitive userId cannot be null here, unlike userAssignRole, which takes a Long.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "deleteUserRole",userId,roleNumber);
    }

    /**
     * 获取动态实体的属性内容
     * @param entityNumber 表单标识
     */
    public static Map<String,String> getEntityProps(String entityNumber){
        // The reply is cast to Map<String,String> without checking entries.
        return (Map<String,String>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getEntityProps",entityNumber);
    }

    /**
     * 获取实体的权限配置字段
     * @param entityNum 实体编码
     */
    public static List<String> getPermConfigFields(String entityNum){
        // The reply is cast to List<String> without checking elements.
        return (List<String>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getPermConfigFields",entityNum);
    }

    /**
     * 同步权限档案
     * @param laborrelStatusIds 劳动关系状态ID集合
     */
    public static HrApiResponse syncPermFiles(List<Long> laborrelStatusIds){
        // The id list is forwarded as one argument, and the reply is a raw HrApiResponse.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "syncPermFiles",laborrelStatusIds);
    }

    /**
     * 复制用户角色信息
     * @param fromUserId 复制自用户ID
     * @param fromOrgId 复制自组织ID
     * @param toUserId 粘贴至用户ID
     * @param toOrgId 粘贴至组织ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    public static Map<String,Object> copyUserRole(long fromUserId,long fromOrgId,long toUserId,long toOrgId,
                              Date startDate,Date endDate){
        // All four ids are primitive longs boxed on the way in; the start and end dates may be
        // null.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "copyUserRole",fromUserId,fromOrgId,toUserId,toOrgId,startDate,endDate);
    }


    /**
     * 获取角色维度信息
     * @param roleNumber 角色编码
     * @param appId 应用ID
     * @param entityNumber 实体编码
     */
    public static Map<String,Object> getRoleDims(String roleNumber,String appId,String entityNumber){
        // Argument order is roleNumber, appId, entityNumber, matching the parameter list.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getRoleDims",roleNumber,appId,entityNumber);
    }

    /**
     * 根据实体获取配置的维度
     * @param entityNumber 实体编码
     * @param propKey 属性Key
     */
    public static List<Map<String,Object>> getCtrlDimensionByEntity(String entityNumber,String propKey){
        // Returns the reply cast, unchecked, to a list of maps, one map per element.
        return (List<Map<String,Object>>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getCtrlDimensionByEntity",entityNumber,propKey);
    }

    /**
     * 获取实体下的属性对应的维度映射
     * @param entityNumber 实体编码
     */
    public static Map<String,Map<String,Object>> getPropDimensionMappingByEntity(String entityNumber){
        // The nested map type is cast unchecked, so a mismatch appears only when inner values are
        // read.
        return (Map<String,Map<String,Object>>) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getPropDimensionMappingByEntity",entityNumber);
    }

    /**
     * 获取角色列表
     * @param pageIndex 第几页
     * @param pageSize 每页大小
     * @param enable 启用状态
     * @return 分页结果
     */
    public static HrApiResponse getRoleList(String pageIndex,String pageSize,String enable){
        // pageIndex, pageSize and enable are strings and are forwarded unparsed, so no numeric
        // check happens in this method.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getRoleList",pageIndex,pageSize,enable);
    }

    /**
     * 获取角色维度数据
     * @param roleNumber 角色编码
     */
    public static HrApiResponse getRoleDimsByRoleNumber(String roleNumber){
        // Single-argument lookup keyed by role code, returning a raw HrApiResponse.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "getRoleDimsByRoleNumber",roleNumber);
    }

    /**
     * 创建权限档案
     * @param userId 用户ID
     * @param orgId 组织ID
     * @param description 描述
     */
    public static HrApiResponse createPermFile(Long userId,Long orgId, LocaleString description){
        // The LocaleString description is passed as the object itself, not flattened to text.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "createPermFile",userId,orgId,description);
    }

    /**
     * 根据关系ID延期用户角色
     * @param relatId 用户角色关系ID
     * @param validStart 生效日期
     * @param validEnd 失效日期
     */
    public static HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart , Date validEnd){
        // relatId identifies the user-role link; both dates are forwarded as given, without any
        // ordering check here.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "delayUserRoleByRelatId",relatId,validStart,validEnd);
    }

    /**
     * 根据关系ID删除用户角色
     * @param relatId 用户角色关系ID
     */
    public static HrApiResponse deleteUserRoleByRelatId(Long relatId){
        // Takes only the link id; the reply is a raw HrApiResponse.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "deleteUserRoleByRelatId",relatId);
    }

    /**
     * 将不控权实体加入缓存
     * @param toAddNoCtrlPermEntitys 不控权实体编码集合
     */
    public static boolean addNoCtrlPermEntitysToCache(List<String> toAddNoCtrlPermEntitys){
        // The boolean unboxing throws NullPointerException if the reply is null.
        return (boolean) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "addNoCtrlPermEntitysToCache",toAddNoCtrlPermEntitys);
    }

    /**
     * 创建实体管控配置
     * @param entityCtrlList 实体管控数据
     */
    public static boolean createEntityCtrl(List<DynamicObject> entityCtrlList){
        // The DynamicObject list is sent as one argument, and the reply is unboxed to boolean.
        return (boolean) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "createEntityCtrl",entityCtrlList);
    }

    /**
     * 批量新增禁止权限
     * @return 操作结果
     */
    public static OperationResult batchCreateForBidPerm(DynamicObjectCollection dynamicObjectCollection){
        // The whole collection is one argument; the reply is cast to OperationResult.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchCreateForBidPerm",dynamicObjectCollection);
    }

    /**
     * 批量修改禁止权限
     * @return 操作结果
     */
    public static OperationResult batchModifyForBidPerm(DynamicObjectCollection dynamicObjectCollection){
        // Same argument shape as batchCreateForBidPerm; only the method literal differs.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchModifyForBidPerm",dynamicObjectCollection);
    }

    /**
     * 批量删除禁止权限
     */
    public static void batchDelForBidPerm(List<Long> permForBidIdList){
         // Any reply is discarded, so the caller learns of failure only if the call throws.
         HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchDelForBidPerm",permForBidIdList);
    }

    /**
     * 批量新增关联权限
     * @return 操作结果
     */
    public static OperationResult batchCreateRelPerm(DynamicObjectCollection dynamicObjectCollection){
        // Sends the collection as one argument and casts the reply to OperationResult.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchCreateRelPerm",dynamicObjectCollection);
    }

    /**
     * 批量修改关联权限
     * @return 操作结果
     */
    public static OperationResult batchModifyRelPerm(DynamicObjectCollection dynamicObjectCollection){
        // Same shape as batchCreateRelPerm, with only the target literal changed.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchModifyRelPerm",dynamicObjectCollection);
    }

    /**
     * 批量删除关联权限
     */
    public static void batchDelRelPerm(List<Long> relPermIdList){
        // As with batchDelForBidPerm, the reply is ignored and nothing is returned.
        HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP,PERM_MANAGE_SERVICE_NAME,
                "batchDelRelPerm",relPermIdList);
    }
}
