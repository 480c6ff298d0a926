package kd.hr.hbp.business.coordination.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * HrDataCoord 业务服务
 *
 * <p>作用：</p>
 * <code>
 *     1. 提供侧边信息接口，供核定单使用
 *     2. 提供通用业务入口
 * </code>
 */
public interface HrDataCoordSubService extends SceneAppDivService {

    /** 触发拉取 */
    void triggerPullAndGenerate(Long chgRecordId);

    /**
     * 查询核定单
     * @param objType 数据对象，主表/子表
     * @param chgRecordId 变动记录ID
     * @return [ chgRecordId: List ]
     */
    Map<Long, List<DynamicObject>> queryVerifBillByObjTypeAndChgRecordId(String objType, Long chgRecordId);

    /**
     * 解析核定单为小模型参数
     * @param verifBilll 核定单
     */
    Map<String/*entity name*/, Map<String/*key*/, Object>> resolveVerifBillToMap(DynamicObject verifBilll);
}
