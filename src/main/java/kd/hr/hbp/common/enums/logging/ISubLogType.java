/*
 * Gives a log sub type as a number and a name.
 */
package kd.hr.hbp.common.enums.logging;

/**
 * 日志子类型。
 */
public interface ISubLogType<T> {
    String getNumber();

    String getName();
}
