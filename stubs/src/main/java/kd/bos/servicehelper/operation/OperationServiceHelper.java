/*
 * Stand-in for the host's operation service: runs a standard operation of an entity on the given
 * objects or ids. First the operation's validators run on the data entities as the host's
 * operations do (groups First, Default, Last, by sequence within a group) and their messages go
 * into the result; then, on the entities that no error refused, save stores them; submit and audit
 * set the bill status (B, C) where the entity has one and store them (submit starts the entity's
 * process, if one is deployed); delete removes them. Any other operation key is not defined.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class OperationServiceHelper {
    /** Validators the loaded modules add to operations, by source: (entity number, operation key) -> validators. */
    private static final Map<String, BiFunction<String, String, List<AbstractValidator>>> VALIDATORS = new LinkedHashMap<>();

    public static void registerValidators(String source, BiFunction<String, String, List<AbstractValidator>> validators) {
        VALIDATORS.put(source, validators);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return executeOperate(operationKey, entityNumber, BusinessDataServiceHelper.load(ids, type), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        if (status == null && !"save".equals(operationKey) && !"delete".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                result.addErrorInfo(new OperateInfo(dataEntity.getPkValue(),
                        "operation " + operationKey + " is not defined on " + entityNumber));
            }
            return result;
        }
        DynamicObject[] passed = validate(operationKey, entityNumber, dataEntities, result);
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber),
                    Arrays.stream(passed).map(DynamicObject::getPkValue).toArray());
            return result;
        }
        for (DynamicObject dataEntity : passed) {
            if (status != null && dataEntity.getDataEntityType().getProperties().containsKey("billstatus")) {
                dataEntity.set("billstatus", status);
            }
        }
        if (passed.length > 0) {
            SaveServiceHelper.save(passed);
        }
        if ("submit".equals(operationKey) && WorkflowServiceHelper.existProcDefByEntityNumber(entityNumber)) {
            for (DynamicObject dataEntity : passed) {
                WorkflowServiceHelper.startProcess(String.valueOf(dataEntity.getPkValue()), entityNumber);
            }
        }
        return result;
    }

    /** Runs the validators; returns the entities that no error or fatal error refused and sets the result's success. */
    private static DynamicObject[] validate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperationResult result) {
        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            // The operation gives new entities their ids before validating, so messages name them.
            Object pk = dataEntities[i].getPkValue();
            if (pk == null || "0".equals(pk.toString())) {
                dataEntities[i].set("id", ID.genLongId());
            }
            rows[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        VALIDATORS.values().forEach(source -> validators.addAll(source.apply(entityNumber, operationKey)));
        validators.forEach(AbstractValidator::initialize);
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority).thenComparingInt(AbstractValidator::getSeq));
        Set<Object> refused = new HashSet<>();
        for (AbstractValidator validator : validators) {
            if (rows.length == 0) {
                break;
            }
            validator.setDataEntities(rows);
            validator.validate();
            List<OperateInfo> errors = validator.getValidateResult().getAllErrorInfo();
            if (!errors.isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                errors.stream().filter(info -> info.getLevel() != ErrorLevel.Warning).forEach(info -> refused.add(info.getPkValue()));
            }
        }
        result.setSuccess(refused.isEmpty());
        return Arrays.stream(dataEntities).filter(dataEntity -> !refused.contains(dataEntity.getPkValue())).toArray(DynamicObject[]::new);
    }
}
