/* Stand-in for the host's severity of a validation message, stored as its numeric value. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ErrorLevel valueOf(int value) {
        for (ErrorLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("ErrorLevel " + value);
    }
}
