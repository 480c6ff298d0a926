package kd.hr.hbp.business.coordination.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * HrDataCoord 业务服务
 *
 * <p>作用：</p>
 * <code>
 *     1. 提供规约接口
 *     2. 提供通用业务入口
 * </code>
 */
public interface HrDataCoordPubService {

    /**
     * 查询变动记录
     */
    DynamicObject queryChgRecordById(Long chgRecordId);

    /**
     * 根据变动记录生成参数
     */
    default Map<String, Object> generateParamByChgRecordId(Long chgRecordId) {
        return generateParamByChgRecordId(chgRecordId, null);
    }

    /**
     * 根据变动记录生成参数
     *
     * @param chgRecordId 变动记录ID
     * @param extraParam  额外参数
     * @return 执行结果
     */
    Map<String, Object> generateParamByChgRecordId(Long chgRecordId, String extraParam);

    /**
     * 通知核定单发生了改变
     *
     * @param verifBill 核定单
     * @param success   是否执行成功
     */
    void notifyVerifBillCahnge(DynamicObject verifBill, boolean success);
}
