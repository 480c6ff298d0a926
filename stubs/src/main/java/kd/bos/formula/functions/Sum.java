/* Stand-in for the host formula engine's Sum function: the sum of its numeric arguments (lists are flattened, nulls skipped). */
package kd.bos.formula.functions;

import java.math.BigDecimal;

import kd.bos.formula.excel.UDFunction;

public class Sum implements UDFunction {

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public Object call(Object... params) {
        return Numbers.of(params).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
