/*
 * Reads activity instance records from the hrcs_activityins entity by id, tests their taskstatus,
 * and supports form operations. showErrorMessage turns a failed OperationResult into a
 * notification and cancels the pending operation. handleAttachmentPanel moves attachment data that
 * a page stored in its page cache into an operation option as JSON, using getShareAttsMsg to add
 * the entity ids kept under per-panel cache keys. The methods keep no state of their own. The page
 * cache is the only shared state, and handleAttachmentPanel clears its entry after use.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class ActivityServiceHelper {
    /**
     * Default field list for getActivityInsById; getActivityInsByIds has no such fallback and
     * passes its selector through unchanged.
     */
    private static final String PROPERTIES_INS = "applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,bindinglayoutid,"
        + "actthemestr,taskstatus,createtime,wfcurtaskid,wfprocessinsid,wfprocessdefinitionid,actscheme,"
        + "schemenumber,schemeversion,activity,handletime,handlers,wfnode";

    private static final String ENTITYNAME_INS = "hrcs_activityins";

    /**
     * 根据活动实例id获取活动实例
     *
     * @param selectProperties select properties，为空时使用默认字段
     * @param activityInsId activityInsId
     * @return DynamicObject
     */
    public static DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {
        // A null or empty selectProperties keeps the default list, so callers only pass fields
        // when they need a different set.
        String selector = PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        return insHelper.queryOne(selector, new QFilter[]{new QFilter("id", "=", activityInsId)});
    }

    /**
     * 根据活动实例id获取活动实例
     *
     * @param selectProperties select properties
     * @param activityInsIds activityInsIds
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getActivityInsByIds(String selectProperties, List<Object> activityInsIds) {
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        // Arrays.asList wraps the loaded array in a fixed-size list, so callers that add or remove
        // items get UnsupportedOperationException.
        return Arrays.asList(insHelper.load(selectProperties, new QFilter[]{new QFilter("id", "in", activityInsIds)}));
    }

    /**
     * 校验活动当前状态：处理中
     *
     * @param activityInsItem 活动数据
     * @return boolean
     */
    public static boolean checkProcessingStatus(DynamicObject activityInsItem) {
        // The literal is the receiver of equals, so a null taskstatus yields false instead of
        // throwing.
        return "20".equals(activityInsItem.get("taskstatus"));
    }

    /**
     * 校验活动当前状态：处理中或分配
     *
     * @param activityInsItem 活动数据
     * @return boolean
     */
    public static boolean checkProcessingOrAssignStatus(DynamicObject activityInsItem) {
        Object status = activityInsItem.get("taskstatus");
        return "20".equals(status) || "10".equals(status);
    }

    /**
     * 显示校验错误信息
     *
     * @param operationResult 操作
     * @param view 页面
     * @param args 参数
     */
    public static void showErrorMessage(OperationResult operationResult, IFormView view,
        BeforeDoOperationEventArgs args) {
        if (!operationResult.isSuccess()) {
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            if (!validateErrors.isEmpty()) {
                StringBuilder errorMsg = new StringBuilder();
                // Each validate result's messages are joined with the platform line separator and
                // appended to one builder, so all errors appear in a single notification.
                validateErrors.forEach(validateResult -> errorMsg.append(validateResult.getAllErrorInfo().stream()
                    .map(OperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator()))));
                view.showErrorNotification(errorMsg.toString());
            } else if (HRStringUtils.isNotEmpty(operationResult.getMessage())) {
                view.showErrorNotification(operationResult.getMessage());
            }
            // Cancel runs for every failed result, even when neither validate errors nor a message
            // gave anything to show.
            args.setCancel(true);
        }
    }

    public static void handleAttachmentPanel(DynamicObject dataEntity, String formId, OperateOption operateOption,
        IFormView formView) {
        IPageCache cache = formView.getPageCache();
        // The cache key is scoped by page id, so attachment data cached for one page is not picked
        // up by another.
        String cacheJsonString = cache.get("TampAttCache" + formView.getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentPanel = new HashMap<>();
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            attachmentPanel.put("AppId", formView.getFormShowParameter().getFormConfig().getAppId());
            attachmentPanel.put("PkId", dataEntity.getPkValue());
            attachmentPanel.put("FormId", formId);
            attachmentPanel.put("BillNo", dataEntity.getString("billno"));
            attachmentPanel.put("AttachmentInfo", attachmentInfo);
            // ShareAttsMsg is added only when at least one panel has a cached entity id, so the
            // JSON omits that key otherwise.
            Map<String, Object> shareAttsMsg = getShareAttsMsg(cache, attachmentInfo);
            if (shareAttsMsg.size() > 0) {
                attachmentPanel.put("ShareAttsMsg", shareAttsMsg);
            }
            operateOption.setVariableValue("AttachmentPanel", SerializationUtils.toJsonString(attachmentPanel));
            // Removing the entry after serializing means a second call on the same page does
            // nothing until the cache is filled again.
            cache.remove("TampAttCache" + formView.getPageId());
        }
    }

    /**
     * 获取引用附件关联的附件数据
     */
    private static Map<String, Object> getShareAttsMsg(IPageCache cache,
        Map<String, Object> attachmentInfo) {
        Map<String, Object> shareAttsMsg = new HashMap<>();
        for (Map.Entry<String, Object> entry : attachmentInfo.entrySet()) {
            String attPanelKey = entry.getKey();
            // Example: with attachment panel key p1 and a cache entry under AttEntityIdp1 holding
            // e1, the result is {p1=e1}; keys without a non-empty cached value are left out.
            String entityId = cache.get("AttEntityId" + attPanelKey);
            if (!StringUtils.isEmpty(entityId)) {
                shareAttsMsg.put(attPanelKey, entityId);
            }
        }
        return shareAttsMsg;
    }
    
}
