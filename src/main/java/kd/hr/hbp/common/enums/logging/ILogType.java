/*
 * Gives a main log type as a number and a name.
 */
package kd.hr.hbp.common.enums.logging;

/**
 * 日志主类型。
 */
public interface ILogType<T> {
    String getNumber();

    String getName();
}
