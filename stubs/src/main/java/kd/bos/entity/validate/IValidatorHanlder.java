/* Stand-in for the host's contract of a field that tells how its value is tested for emptiness. */
package kd.bos.entity.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;

public interface IValidatorHanlder {
    /** Null, blank text, a zero number (an unset id or amount) and a text of only blank languages count as empty. */
    IValueComparator EMPTY = value -> {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).values().stream().allMatch(text -> text == null || text.trim().isEmpty());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        return value == null || value.toString().trim().isEmpty();
    };

    default IValueComparator getValueComparator() {
        return EMPTY;
    }
}
