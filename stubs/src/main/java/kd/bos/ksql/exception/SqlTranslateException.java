/*
 * Stand-in for the host's SqlTranslateException.
 */
package kd.bos.ksql.exception;

/**
 * SqlTranslateException
 */
public class SqlTranslateException {
}
