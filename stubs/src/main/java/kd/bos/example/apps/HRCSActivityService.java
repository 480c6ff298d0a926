/*
 * Stand-in for the activity part of app hrcs (IHRCSActivityService): activity instances kept in
 * the store (hrcs_activityins) with a task status ("10" to assign, "20" processing, "30" agreed,
 * "40" rejected, "50" terminated) and their handlers (comma-separated user ids). Handling is
 * refused for an unknown instance, a finished one, or a user who is not a handler.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRCSActivityService {
    private static final String ENTITY = "hrcs_activityins";

    public OperationResult assignTask(Long activityInsId, List<Long> destHandlerIdList, String auditMessage) {
        DynamicObject ins = BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY);
        if (destHandlerIdList == null || destHandlerIdList.isEmpty()) {
            return fail("no handler to assign to");
        }
        return handle(ins, null, "10,20", "20", auditMessage, joined(destHandlerIdList));
    }

    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        DynamicObject ins = BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY);
        if (newHandlerId == null) {
            return fail("no handler to transfer to");
        }
        return handle(ins, null, "20", "20", auditMessage, String.valueOf(newHandlerId));
    }

    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        return handle(BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY), userId, "20", "30", auditMessage, null);
    }

    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, Boolean rejectBackToNode) {
        return handle(BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY), userId, "20",
                rejectBackToNode ? "10" : "40", auditMessage, null);
    }

    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        return handle(BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY), null, "10,20", "50", auditMessage, null);
    }

    public DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,taskstatus,bizbillid,biznum,activity,createtime",
                new QFilter[]{new QFilter("bizbillid", "=", bizBillId), new QFilter("activity", "=", activityId)},
                "createtime desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {
        return QueryServiceHelper.queryOne(ENTITY, selectProperties, new QFilter[]{new QFilter("id", "=", activityInsId)});
    }

    public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey, Long userId,
            Boolean isQueryAll) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizkey", "=", bizKey));
        if (bindBizKey != null) {
            filters.add(new QFilter("bindbizkey", "=", bindBizKey));
        }
        if (!isQueryAll) {
            filters.add(new QFilter("taskstatus", "in", Arrays.asList("10", "20")));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject ins : BusinessDataServiceHelper.load(ENTITY, "id", filters.toArray(new QFilter[0]), "createtime")) {
            if (isQueryAll || isHandler(ins, userId)) {
                result.addAll(QueryServiceHelper.query(ENTITY, selectProperties,
                        new QFilter[]{new QFilter("id", "=", ins.getPkValue())}));
            }
        }
        return result;
    }

    public DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number, String version) {
        return QueryServiceHelper.queryOne("hrcs_activityscheme", selectProperties,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)});
    }

    public OperationResult updateTaskBindBillInfo(Long activityInsId, Object bindBizBillId, Object bindBizNum) {
        DynamicObject ins = BusinessDataServiceHelper.loadSingle(activityInsId, ENTITY);
        if (ins == null) {
            return fail("activity instance " + activityInsId + " does not exist");
        }
        ins.set("bindbizbillid", bindBizBillId);
        ins.set("bindbiznum", bindBizNum);
        return save(ins);
    }

    private static OperationResult handle(DynamicObject ins, Long userId, String fromStatus, String toStatus,
            String auditMessage, String newHandlers) {
        if (ins == null) {
            return fail("activity instance does not exist");
        }
        if (!Arrays.asList(fromStatus.split(",")).contains(ins.getString("taskstatus"))) {
            return fail("activity instance " + ins.getPkValue() + " is in status " + ins.getString("taskstatus"));
        }
        if (userId != null && !isHandler(ins, userId)) {
            return fail("user " + userId + " is not a handler of activity instance " + ins.getPkValue());
        }
        ins.set("taskstatus", toStatus);
        ins.set("auditmessage", auditMessage);
        ins.set("handletime", new Date());
        if (newHandlers != null) {
            ins.set("handlers", newHandlers);
        }
        return save(ins);
    }

    private static boolean isHandler(DynamicObject ins, Long userId) {
        String handlers = ins.getString("handlers");
        return handlers != null && Arrays.asList(handlers.split(",")).contains(String.valueOf(userId));
    }

    private static String joined(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        ids.forEach(id -> sb.append(sb.length() == 0 ? "" : ",").append(id));
        return sb.toString();
    }

    private static OperationResult save(DynamicObject ins) {
        SaveServiceHelper.save(new DynamicObject[]{ins});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private static OperationResult fail(String message) {
        OperationResult result = new OperationResult();
        result.setMessage(message);
        return result;
    }
}
