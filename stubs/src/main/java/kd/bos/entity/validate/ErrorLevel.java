/* Stand-in for the host's validation error level. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError
}
