/* Stand-in for the host's formula function RemoveTailZero: a number without the zeros after its last significant decimal. */
package kd.bos.entity.function;

import java.math.BigDecimal;

import kd.bos.formula.excel.UDFunction;

public class RemoveTailZero implements UDFunction {

    @Override
    public String getName() {
        return "RemoveTailZero";
    }

    @Override
    public Object call(Object... params) {
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        return new BigDecimal(new BigDecimal(String.valueOf(params[0])).stripTrailingZeros().toPlainString());
    }
}
