/*
 * Stand-in for the host's operation service: runs the operation's validators on the data entities
 * as the host's save operation does (groups First, Default, Last, by sequence within a group), puts
 * their messages into the result and, for "save", stores the entities that no error refused.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.ID;

public class OperationServiceHelper {
    /** Validators the loaded modules add to operations, by source: (entity number, operation key) -> validators. */
    private static final Map<String, BiFunction<String, String, List<AbstractValidator>>> VALIDATORS = new LinkedHashMap<>();

    public static void registerValidators(String source, BiFunction<String, String, List<AbstractValidator>> validators) {
        VALIDATORS.put(source, validators);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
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
        OperationResult result = new OperationResult();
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
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            if (!refused.contains(dataEntity.getPkValue())) {
                passed.add(dataEntity);
            }
        }
        if ("save".equals(operationKey) && !passed.isEmpty()) {
            SaveServiceHelper.save(passed.toArray(new DynamicObject[0]));
        }
        result.setSuccess(refused.isEmpty());
        return result;
    }
}
