/*
 * A function the generated class needs: its name, the Java source of its method definition, and
 * the packages that source imports. It is passed to FormulaAnalysis together with the formula
 * list.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * 计算类中用到的函数：名称、方法定义代码与其引用的包
 */
public class FunctionVO implements Serializable {

    private static final long serialVersionUID = 8409718431962413917L;

    private String name;

    private String executeCode;

    private Set<String> importPackages;

    public FunctionVO(String name, String executeCode, Set<String> importPackages) {
        this.name = name;
        this.executeCode = executeCode;
        this.importPackages = importPackages;
    }

    public String getName() {
        return name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }
}
