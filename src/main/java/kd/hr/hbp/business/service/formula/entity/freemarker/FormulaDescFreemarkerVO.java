/*
 * Flattens a FunctionItem into fixed fields for a Freemarker template that describes a function.
 * The constructor reads each value once; because the fields are final Strings, later setter calls
 * on the FunctionItem do not change this object.
 */
package kd.hr.hbp.business.service.formula.entity.freemarker;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;

/**
 * 函数描述模板的数据：函数名、唯一键、返回类型、描述、示例与参数名
 */
public class FormulaDescFreemarkerVO {

    private final String name;

    private final String funkey;

    private final String funcDataType;

    private final String description;

    private final String example;

    /**
     * Only the parameter names are kept, in the order of the function's parameter list.
     */
    private final List<String> params = new ArrayList<>();

    public FormulaDescFreemarkerVO(FunctionItem functionItem) {
        this.name = functionItem.getName();
        this.funkey = functionItem.getFunkey();
        this.funcDataType = functionItem.getFuncDataType();
        this.description = functionItem.getDescription();
        this.example = functionItem.getExample();
        // A null parameter list leaves params empty rather than null, so a template can iterate
        // over it without a null check.
        if (functionItem.getParams() != null) {
            for (ParamItem paramItem : functionItem.getParams()) {
                params.add(paramItem.getParamName());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getFunkey() {
        return funkey;
    }

    public String getFuncDataType() {
        return funcDataType;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return example;
    }

    /**
     * Returns the internal list itself, so any change a caller makes also changes this object.
     */
    public List<String> getParams() {
        return params;
    }
}
