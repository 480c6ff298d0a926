/*
 * Defines the transaction-side operations on coordination verification bills: pulling changes to
 * generate bills, regenerating them, making them effective, marking them done or failed, and
 * querying or resolving them. Its one default method retries bills after first aborting the
 * workflow of bills still in process. It resets those bills' status, saves them, and then passes
 * every surviving id to the two-argument retryPullAndGenerate.
 */
package kd.hr.hbp.business.coordination.api;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface HrDataCoordService extends SceneAppDivService {

    Log LOG = LogFactory.getLog(HrDataCoordService.class);
    /**
     * 拉取数据
     */
    void pullAndGenerate();

    /**
     * 重新拉取
     */
    Map<String, Object> retryPullAndGenerate(String bizObjectType, List<Long> verBillIds);

    /**
     * 重新拉取
     * 流程中的核定单先终止流程，终止失败的不再重新拉取
     */
    default Map<String, Object> retryPullAndGenerate(String entityNum, String bizObjectType, List<Long> normalVerBillIds, List<Long> inProcessVerBillIds) {
        // Skips the workflow step when no bill is in process. Both id lists must be mutable, since
        // this method removes ids from one list and appends to the other.
        if (!inProcessVerBillIds.isEmpty()) {
            DynamicObject[] dynamicObjects = queryVerifBillsByIds(entityNum, inProcessVerBillIds);
            // Keys the loaded bills by id so each in-process id can find its bill. toMap throws if
            // the same id appears twice.
            Map<Long, DynamicObject> VeriMap = Arrays.stream(dynamicObjects)
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
            Iterator<Long> iterator = inProcessVerBillIds.iterator();
            while (iterator.hasNext()) {
                Long inProcessVerBillId = iterator.next();
                DynamicObject verDyn = VeriMap.get(inProcessVerBillId);
                try {
                    // Finds the workflow instance using the bill id as the business key plus the
                    // entity number, then aborts it.
                    Long proInsId = WorkflowServiceHelper.getProInsIdByBusinessKeyAndEntityNumber(String.valueOf(inProcessVerBillId), entityNum);
                    WorkflowServiceHelper.abortProcessInstance(proInsId);
                } catch (Exception ex) {
                    LOG.error("abortProcess_error", ex);
                    iterator.remove();
                    verDyn.set("failmsg", ResManager.loadKDString("重新生成失败：【终止核定单流程失败】%s", "HrDataCoordService_0", "hrmp-hbp-business", ex.getMessage()));
                    verDyn.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                    continue;
                }
                // Only bills whose workflow was aborted are reset to status A.
                verDyn.set("billstatus", "A");
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNum);
            // Saves all loaded bills in one call, both the reset ones and the failed ones.
            serviceHelper.save(dynamicObjects);
        }
        // Extends the caller's normal list in place. For example, normal [1] and in-process [2,3]
        // with 3 failing gives [1,2].
        normalVerBillIds.addAll(inProcessVerBillIds);
        return retryPullAndGenerate(bizObjectType, normalVerBillIds);
    }

    /**
     * 核定单生效
     *
     * @param verifBill 核定单
     * @return 执行结果
     */
    Map<String, Object> effectVerifBill(DynamicObject verifBill);

    Map<String, Object> effectVerifBills(String entityNum, List<Long> verBillId);

    /**
     * 取消完成标记
     */
    Map<String, Object> unMarkVerifBillDone(String entityNum, List<Long> verBillIds);

    Map<String, Object> unMarkVerifBillDone(DynamicObject[] verifBill);

    /**
     * 标记核定单完成
     */
    Map<String, Object> markVerifBillDone(String entityNum, List<Long> verBillId);

    /**
     * 标记核定单完成
     */
    Map<String, Object> markVerifBillDone(DynamicObject[] verifBills);

    /**
     * 标记核定单完成
     */
    Map<String, Object> markVerifBillDoneWithoutPre(DynamicObject[] verifBills);

    /**
     * 最终失败，无需重试
     */
    Map<String, Object> markVerifBillFail(DynamicObject[] verifBills);

    /**
     * 通过协同变动根据id查询核定单
     */
    Map<Long, List<DynamicObject>> queryVerifBillByChgRecordId(String entityNum, Long chgRecordId);

    /**
     * 批量查询核定单
     */
    DynamicObject[] queryVerifBillsByIds(String entityNum, List<Long> ids);

    /**
     * 解析核定单为模型参数
     */
    Map<String/*entity name*/, Map<String/*key*/, Object>> resolveVerifBillToMap(DynamicObject verifBill);

    boolean isInProcess();

    DynamicObject generateCoordSceneConf(Date effectdate);

    Map<DynamicObject, Map<String, Object>> getVerBillMap(String entityNum, List<Long> verifBillIds);

}
