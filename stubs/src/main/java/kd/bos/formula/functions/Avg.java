/* Stand-in for the host formula engine's Avg function: the mean of its numeric arguments (lists are flattened, nulls skipped). */
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import kd.bos.formula.excel.UDFunction;

public class Avg implements UDFunction {

    @Override
    public String getName() {
        return "AVG";
    }

    @Override
    public Object call(Object... params) {
        List<BigDecimal> numbers = Numbers.of(params);
        return numbers.isEmpty() ? null
                : numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64);
    }
}
