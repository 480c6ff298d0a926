/* Stand-in helper of the host formula engine's aggregate functions: flattens the arguments into numbers. */
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Numbers {

    private Numbers() {
    }

    static List<BigDecimal> of(Object[] params) {
        List<BigDecimal> numbers = new ArrayList<>();
        for (Object param : params) {
            if (param instanceof Object[]) {
                numbers.addAll(of((Object[]) param));
            } else if (param != null) {
                numbers.add(param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(String.valueOf(param)));
            }
        }
        return numbers;
    }
}
