/* Stand-in for the host formula engine's Min function: the smallest of its numeric arguments (lists are flattened, nulls skipped). */
package kd.bos.formula.functions;

import java.math.BigDecimal;

import kd.bos.formula.excel.UDFunction;

public class Min implements UDFunction {

    @Override
    public String getName() {
        return "MIN";
    }

    @Override
    public Object call(Object... params) {
        return Numbers.of(params).stream().reduce(BigDecimal::min).orElse(null);
    }
}
