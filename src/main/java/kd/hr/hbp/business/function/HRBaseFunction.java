/*
 * Base class of the compiled custom functions. FormulaAnalysis generates one subclass per
 * hrcs_function record, adding getName (the function key), the function body and exec, which
 * converts the raw arguments to the declared parameter types and calls the body. The formula
 * engine calls a function through call, which hands the arguments to exec.
 */
package kd.hr.hbp.business.function;

import kd.bos.formula.excel.UDFunction;

/**
 * 自定义函数执行基类
 */
public abstract class HRBaseFunction extends HRDefineFunction implements UDFunction {

    /**
     * 执行函数，由生成的函数类实现
     *
     * @param objects 函数参数
     * @return 函数结果
     */
    public abstract Object exec(Object[] objects);

    @Override
    public Object call(Object... params) {
        return exec(params);
    }
}
