/*
 * One compiled formula: its id, its name and the generated Java code. A list of these, together
 * with the FunctionVO list, decides the generated class name in calc.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

/**
 * 公式：id、名称与编译后的执行代码（生成计算类时成为一个方法体）
 */
public class FormulaVO implements Serializable {

    private static final long serialVersionUID = -5393407713380718713L;

    private Long id;

    private String name;

    private String executeCode;

    public FormulaVO(Long id, String name, String executeCode) {
        this.id = id;
        this.name = name;
        this.executeCode = executeCode;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExecuteCode() {
        return executeCode;
    }
}
