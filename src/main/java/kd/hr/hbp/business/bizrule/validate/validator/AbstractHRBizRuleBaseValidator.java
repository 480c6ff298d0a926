/*
 * Base class for business-rule validators. A caller supplies the rule library record and,
 * optionally, a context. initialize then reads the rule's level and puts the validator in the Last
 * priority group. Most message helpers route their level through getBizLevel, so a configured rule
 * level overrides whatever level a subclass passes, and the whole rule reports at one severity.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidatePriority;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name="校验器插件基类")
public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {

    /**
     * Held for subclasses and callers; nothing in this class reads it.
     */
    protected BizValidateContext bizValidateContext;
    /**
     * Must be set before initialize or preparePropertys of subclasses run, since they read fields
     * from it.
     */
    protected DynamicObject bizRuleLibrary;
    /**
     * Stays null when the library's level is empty, which lets per-call or default levels through.
     */
    protected ErrorLevel bizRuleLevel;

    public void setBizValidateContext(BizValidateContext bizValidateContext) {
        this.bizValidateContext = bizValidateContext;
    }

    public BizValidateContext getBizValidateContext() {
        return bizValidateContext;
    }

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    public void initialize() {
        // 规则的错误级别
        String levelStr = this.bizRuleLibrary.getString("level");
        if (!StringUtils.isEmpty(levelStr)) {
            // The level is stored as the numeric ErrorLevel value in text form; a non-numeric
            // string throws NumberFormatException here.
            this.bizRuleLevel = ErrorLevel.valueOf(Integer.parseInt(levelStr));
        }
        this.setValidatePriority(ValidatePriority.Last);
    }

    public DynamicObject getBizRuleLibrary() {
        return bizRuleLibrary;
    }

    public void setBizRuleLibrary(DynamicObject bizRuleLibrary) {
        this.bizRuleLibrary = bizRuleLibrary;
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.FatalError));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.Error));
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        super.addMessage(dataEntity, content, errorLevel);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.Warning));
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        super.addMessage(dataEntity, title, content, getBizLevel(errorLevel));
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel, String pattern) {
        super.addMessage(dataEntity, content, getBizLevel(errorLevel), pattern);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel,
            String pattern) {
        super.addMessage(dataEntity, title, content, getBizLevel(errorLevel), pattern);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        super.addMessage(dataEntity, content, getBizLevel(null));
    }

    /**
     * Precedence is rule level, then the caller's level, then getErrorLevl. For example, with an
     * empty rule level addWarningMessage reports Warning, but with the rule level set to Error it
     * reports Error.
     */
    private ErrorLevel getBizLevel(ErrorLevel bizDefinedErrorLevel) {
        if (bizRuleLevel != null) {
            return bizRuleLevel;
        }
        if (bizDefinedErrorLevel != null) {
            return bizDefinedErrorLevel;
        }
        return this.getErrorLevl();
    }

}
