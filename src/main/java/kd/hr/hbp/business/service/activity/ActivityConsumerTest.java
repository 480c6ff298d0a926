/*
 * Handles one incoming message by creating and saving a document for the entity named in the
 * message, then reporting the saved document back to a remote service. The message payload is
 * turned into a Map, and its bindBizKey, instanceId and other keys drive everything that follows.
 * The three HRBaseServiceHelper fields are shared across messages. serviceHelper's entity name is
 * overwritten on every message, so each call saves into whichever entity that message names. The
 * order is fixed: build the object, save it, then call the remote service with the values that are
 * on the object after saving.
 */
package kd.hr.hbp.business.service.activity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRJSONUtils;

@ExcludeFromJacocoGeneratedReport
public class ActivityConsumerTest extends HRMessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(ActivityConsumerTest.class);

    private HRBaseServiceHelper serviceHelper;

    private HRBaseServiceHelper hrcsActivityinsServiceHelper;

    private HRBaseServiceHelper bosOrgServiceHelper;

    public ActivityConsumerTest() {
        this.serviceHelper = new HRBaseServiceHelper("testEntity");
        this.hrcsActivityinsServiceHelper = new HRBaseServiceHelper("hrcs_activityins");
        this.bosOrgServiceHelper = new HRBaseServiceHelper("bos_org");
    }

    /**
     * Package-private constructor that takes the helpers from outside, letting tests pass their
     * own instead of the fixed entity names.
     */
    ActivityConsumerTest(HRBaseServiceHelper serviceHelper, HRBaseServiceHelper hrcsActivityinsServiceHelper,
                         HRBaseServiceHelper bosOrgServiceHelper) {
        this.serviceHelper = serviceHelper;
        this.hrcsActivityinsServiceHelper = hrcsActivityinsServiceHelper;
        this.bosOrgServiceHelper = bosOrgServiceHelper;
    }

    @Override
    protected void consumeMessage(Object data, String route,
                                  boolean isReliable,
                                  MessageAcker acker) {
        // 打印消息
        LOGGER.info("ActivityConsumerTest consumeMessage->{}", data);

        // 转换为Map
        Map map = HRJSONUtils.convertJSONObjectToMap(data);

        // 取出formid
        String formid = (String) map.get("formid");
        // 设置绑定的业务实体
        this.serviceHelper.setEntityName((String) map.get("bindBizKey"));

        // 创建动态对象
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();

        // 赋值
        dynamicObject.set("billno", map.get("instanceId"));
        // instanceId must be a String that holds a decimal long. Otherwise the cast or parseLong
        // throws here, before saveOne, so nothing is saved.
        dynamicObject.set("activityins",
                this.hrcsActivityinsServiceHelper.queryOne(Long.valueOf(Long.parseLong((String) map.get("instanceId")))));
        dynamicObject.set("billstatus", "C");
        // Always loads the bos_org record with this fixed id, whatever the message contains.
        dynamicObject.set("orgfield", this.bosOrgServiceHelper.queryOne(Long.valueOf(1777704778189674496L)));
        // Marks the whole object as changed before it is saved.
        dynamicObject.getDataEntityState().setDirty(true);

        // 保存单据
        this.serviceHelper.saveOne(dynamicObject);
            // Runs after saveOne and reads id and billno back from the saved object. The instance
            // id is parsed a second time with Long.valueOf, so the same String rules apply.
            OperationResult operationResult =
                    (OperationResult) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityService",
                            "updateTaskBindBillInfo", new Object[]{Long.valueOf((String) map.get("instanceId")),
                                    dynamicObject.get("id"), dynamicObject.get("billno")});

        // 打印响应结果
        LOGGER.info("ActivityConsumerTest onMessage operationResult->{}", operationResult);
    }

}
