/*
 * Stand-in for the host's operation service: runs a standard operation of an entity on the given
 * objects or ids. save stores them; submit and audit set the bill status (B, C) where the entity
 * has one and store them (submit starts the entity's process, if one is deployed); delete removes them. Any other operation key is not defined.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return executeOperate(operationKey, entityNumber, BusinessDataServiceHelper.load(ids, type), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber),
                    java.util.Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray());
            result.setSuccess(true);
            return result;
        }
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        if (status == null && !"save".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                result.addErrorInfo(new OperateInfo(dataEntity.getPkValue(),
                        "operation " + operationKey + " is not defined on " + entityNumber));
            }
            return result;
        }
        for (DynamicObject dataEntity : dataEntities) {
            if (status != null && dataEntity.getDataEntityType().getProperties().containsKey("billstatus")) {
                dataEntity.set("billstatus", status);
            }
        }
        SaveServiceHelper.save(dataEntities);
        if ("submit".equals(operationKey) && WorkflowServiceHelper.existProcDefByEntityNumber(entityNumber)) {
            for (DynamicObject dataEntity : dataEntities) {
                WorkflowServiceHelper.startProcess(String.valueOf(dataEntity.getPkValue()), entityNumber);
            }
        }
        result.setSuccess(true);
        return result;
    }
}
