/*
 * Creates the validator for one business-rule library entry. Built-in validation type codes map to
 * fixed classes, and any other type falls back to the class name stored on the entry. The instance
 * is created by class name, then given the shared context, the entry and its sequence number
 * before it is returned.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.bizrule.ValidateTypeEnum;

/**
 * @description:校验器工厂类,初始化校验器，匹配不到校验器时抛出异常
 */
public class BizValidateFactory {

    /**
     * Immutable lookup from ValidateTypeEnum codes to validator class names; a new built-in type
     * needs an entry here.
     */
    private static final Map<String, String> serviceMap = ImmutableMap.<String, String>builder()
            .put(ValidateTypeEnum.FORMAT_VALIDATE.getCode(), BatchFieldFormatValidate.class.getName())
            .put(ValidateTypeEnum.MUST_INPUT_VALIDATE.getCode(), BatchFieldMustInputValidate.class.getName())
            .put(ValidateTypeEnum.FUNCTION_VALIDATE.getCode(), FunctionValidator.class.getName()).build();

    public static AbstractHRBizRuleBaseValidator getBizValidate(final BizValidateContext bizValidateContext, final DynamicObject bizRuleLibrary,
                                                                int validateindex) {
        // A null library yields an empty type, which matches no entry in serviceMap.
        String validateType = Optional.ofNullable(bizRuleLibrary).map(it -> it.getString("validatetype")).orElse("");
        String serviceClass = serviceMap.get(validateType);
        if (StringUtils.isEmpty(serviceClass)) {
            //自定义校验类型
            serviceClass = bizRuleLibrary.getString("serviceclass");
        }
        // The instance is created first and only then receives the shared context, the library
        // entry and its sequence index.
        AbstractHRBizRuleBaseValidator bizValidator = getBizValidate(serviceClass);
        bizValidator.setBizValidateContext(bizValidateContext);
        bizValidator.setBizRuleLibrary(bizRuleLibrary);
        bizValidator.setSeq(validateindex);
        return bizValidator;
    }

    private static AbstractHRBizRuleBaseValidator getBizValidate(final String serviceClass) {
        // An empty class name from either source stops with a KDBizException instead of returning
        // null.
        if (StringUtils.isEmpty(serviceClass)) {
            throw new KDBizException(ResManager.loadKDString("不能匹配到业务校验规则", "BizValidateFactory_0", "bos-ext-hr"));
        }
        // The cast throws ClassCastException when the named class is not an
        // AbstractHRBizRuleBaseValidator.
        return (AbstractHRBizRuleBaseValidator) TypesContainer.createInstance(serviceClass);
    }


}
