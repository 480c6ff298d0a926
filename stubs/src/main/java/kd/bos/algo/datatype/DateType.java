/*
 * Stand-in for the host's DateType.
 */
package kd.bos.algo.datatype;

/**
 * DateType
 */
public class DateType {
}
