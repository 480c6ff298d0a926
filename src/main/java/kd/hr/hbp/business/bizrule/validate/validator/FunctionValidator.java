/*
 * Checks each record being validated against the rule library's function expression: the
 * expression's variables are read from the record (header fields, "a.b" through a reference) and
 * the expression runs with the HR custom functions through HRFunctionHelper. A record fails when
 * the result is false; the message is the library's validatemsg. An expression that cannot be run
 * reports the same "表达式解析出错" message that FunctionExprHelper gives when the rule is set up.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.formula.FormulaEngine;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;

/**
 * 单据数据校验-函数表达式校验
 */
public class FunctionValidator extends AbstractHRBizRuleBaseValidator {

    private static final String BOS_EXT_HR = "bos-ext-hr";

    @Override
    public void validate() {
        String expression = this.bizRuleLibrary.getString("expression");
        String validatemsg = this.bizRuleLibrary.getString("validatemsg");
        if (StringUtils.isEmpty(validatemsg)) {
            validatemsg = ResManager.loadKDString("数据不满足业务规则，请修改。", "FunctionValidator_1", BOS_EXT_HR);
        }
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            try {
                Map<String, Object> params = new HashMap<>(16);
                for (String var : FormulaEngine.extractVariables(expression)) {
                    params.put(var, dataEntity.get(var));
                }
                if (Boolean.FALSE.equals(HRFunctionHelper.executeFunction(expression, params))) {
                    this.addErrorMessage(extendedDataEntity, validatemsg);
                }
            } catch (Exception e) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("表达式解析出错：“%s”。",
                        "FunctionValidator_0", BOS_EXT_HR), e.getMessage()));
            }
        }
    }
}
