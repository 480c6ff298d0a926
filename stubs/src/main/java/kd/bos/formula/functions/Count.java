/* Stand-in for the host formula engine's Count function: the number of its non-null arguments (lists are flattened). */
package kd.bos.formula.functions;

import java.math.BigDecimal;

import kd.bos.formula.excel.UDFunction;

public class Count implements UDFunction {

    @Override
    public String getName() {
        return "COUNT";
    }

    @Override
    public Object call(Object... params) {
        return Numbers.of(params).size();
    }
}
