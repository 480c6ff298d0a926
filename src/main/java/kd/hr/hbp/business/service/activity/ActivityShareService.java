/*
 * Serves activity task forms through one shared, lazily created instance. It has no mutable state
 * of its own. getButtonViewByActivityId checks the activity instance's taskstatus and, for two
 * status values only, collects the buttons from the form's runtime metadata. The result always
 * comes back wrapped with the id and form number. invokeOperation runs an operation on a form view
 * already held in the current session and returns both the result and the client actions that
 * followed. invokeOperationByShowForm only builds a modal show parameter for one of three fixed
 * forms and opens nothing itself.
 */
package kd.hr.hbp.business.service.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;

public class ActivityShareService {
    private static final Log LOGGER = LogFactory.getLog(ActivityShareService.class);

    private static class SingletonInstance {
        private static final ActivityShareService singleton = new ActivityShareService();
    }

    /**
     * The holder class is initialised by the JVM on first access, so the single instance is
     * created lazily and exactly once, with no explicit locking.
     */
    public static ActivityShareService getInstance() {
        return ActivityShareService.SingletonInstance.singleton;
    }

    /**
     * Expects activityId as a Long and activityNumber as a String in params. A different type
     * makes the casts throw ClassCastException.
     */
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        LOGGER.info("getButtonViewByActivityId param:{}", params);
        List<Map<String, String>> buttons = Lists.newArrayListWithCapacity(16);
        // 流程实例id
        Long activityId = (Long) params.get("activityId");
        // 单据编号
        String activityNumber = (String) params.get("activityNumber");

        // 按钮排除
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById("taskstatus", activityId);
        // When no instance is found, or its status does not match, buttons stays empty, and the
        // result map is still built and returned.
        if (activityInsItem != null) {
            Object status = activityInsItem.get("taskstatus");
            // Compared as strings, so the status must equal "20" or "10" exactly.
            if ("20".equals(status) || "10".equals(status)) {
                // 加载表单按钮，排除转交、查看流程图与关闭按钮
                String formId = MetadataDao.getIdByNumber(activityNumber, MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                // Only toolbar items (BarItemAp) are kept. Each remaining item becomes one button,
                // with the operation key taken from the item.
                // Example: a BarItemAp with key "save" and operation key "submit" gives btnkey
                // "save", opkey "submit".
                formMeta.getItems().stream().filter(
                                item -> item instanceof BarItemAp
                                        && !item.getKey().equals("transfer")
                                        && !item.getKey().equals("viewflowpicture")
                                        && !item.getKey().equals("bar_close"))
                        .forEach(item -> buttons.add(buildButtonInfo(item.getKey(),
                                item instanceof BarItemAp ? ((BarItemAp) item).getOperationKey() : item.getKey(),
                                item.getName().getLocaleValue())));
            }
        }
        return buildResultData(activityId, buttons, activityNumber);
    }

    /**
     * pageId must name a view held in the current session. For an unknown page the method returns
     * an immutable empty map, not one with null entries.
     */
    public Map<String, Object> invokeOperation(String pageId, String opkey, OperateOption operateOption) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        // 获取服务端表单
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        if (formView == null) {
            return Collections.emptyMap();
        }
        // 调用操作
        OperationResult operationResult;
        // A null operateOption picks the overload that takes only the operation key.
        if (operateOption == null) {
            operationResult = formView.invokeOperation(opkey);
        } else {
            operationResult = formView.invokeOperation(opkey, operateOption);
        }

        // 获取动作反馈
        List<Object> acts = Lists.newArrayList();
        // The actions are read after the operation, so they hold what the operation queued for the
        // client. When the view has no client proxy, acts stays an empty list.
        final IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        if (clientViewProxy != null) {
            acts = clientViewProxy.getActionResult();
        }

        // 构造返回参数
        resultMap.put("operationResult", operationResult);
        resultMap.put("acts", acts);

        return resultMap;
    }

    /**
     * The form defaults to hbp_activityreject. Only "transferbar" and "terminatebar" switch it, so
     * any other key, including null, opens the reject form.
     */
    public FormShowParameter invokeOperationByShowForm(String opKey, Long activityInsId, Long billId, String activityNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_activityreject");
        if ("transferbar".equals(opKey)) {
            showParameter.setFormId("hbp_activityassign");
        } else if ("terminatebar".equals(opKey)) {
            showParameter.setFormId("hbp_activityterm");
        }
        showParameter.setCustomParam("activityinsid", activityInsId);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCustomParam("billNumber", activityNumber);
        // The three custom parameters are what the opened form receives; the modal show type keeps
        // it above the calling form.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        return showParameter;
    }

    /**
     * 按钮信息包装
     *
     * @param btnKey   按钮唯一键
     * @param opKey    按钮操作码
     * @param btnName  按钮名称
     * @return Map<String, String>
     */
    private Map<String, String> buildButtonInfo(String btnKey, String opKey, String btnName) {
        Map<String, String> buttonMap = new HashMap<>(16);
        buttonMap.put("btnkey", btnKey);
        buttonMap.put("btnname", btnName);
        buttonMap.put("opkey", opKey);

        return buttonMap;
    }

    /**
     * 构造返回参数
     *
     * @param activityId  流程实例id
     * @param buttons   按钮列表
     * @param showform 单据编码
     * @return Map<String, Object>
     */
    protected Map<String, Object> buildResultData(Long activityId, List<Map<String, String>> buttons, String showform) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("activityId", activityId);
        dataMap.put("buttons", buttons);
        dataMap.put("showform", showform);
        return dataMap;
    }
}
