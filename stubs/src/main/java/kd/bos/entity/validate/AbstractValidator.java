/*
 * Stand-in for the host's validator base: an operation hands it the data entities, runs validate
 * and reads the messages it added (each with the entity's primary key and a level).
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ErrorLevel errorLevel = ErrorLevel.Error;
    protected ValidateContext validateContext = new ValidateContext();
    private ValidatePriority validatePriority = ValidatePriority.Default;
    private int seq;
    private final String validatorId = UUID.randomUUID().toString();
    private final ValidateResult validateResult = new ValidateResult();
    private final List<FieldPos> promptInfos = new ArrayList<>();

    /** The fields the validator reads; the operation loads them. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void initialize() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ErrorLevel getErrorLevl() {
        return errorLevel;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getValidatorId() {
        return validatorId;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        addMessage(dataEntity, null, content, errorLevel);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        validateResult.addErrorInfo(new OperateInfo(dataEntity.getDataEntity().getPkValue(), content, errorLevel));
    }

    /** The pattern names the message template; the stand-in keeps the content as given. */
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel, String pattern) {
        addMessage(dataEntity, null, content, errorLevel);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel, String pattern) {
        addMessage(dataEntity, title, content, errorLevel);
    }

    /** Marks the field the message is about, for the form to show beside it. */
    protected void addPromptInfo(FieldPos fieldPos) {
        promptInfos.add(fieldPos);
    }
}
