/*
 * Stand-in for the host's QEmptyValue.
 */
package kd.bos.orm.query;

/**
 * QEmptyValue
 */
public class QEmptyValue {
}
