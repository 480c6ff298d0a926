/* Stand-in for the host formula engine's Max function: the largest of its numeric arguments (lists are flattened, nulls skipped). */
package kd.bos.formula.functions;

import java.math.BigDecimal;

import kd.bos.formula.excel.UDFunction;

public class Max implements UDFunction {

    @Override
    public String getName() {
        return "MAX";
    }

    @Override
    public Object call(Object... params) {
        return Numbers.of(params).stream().reduce(BigDecimal::max).orElse(null);
    }
}
