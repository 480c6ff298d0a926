/*
 * Stand-in for the host's QParameter.
 */
package kd.bos.orm.query;

/**
 * QParameter
 */
public class QParameter {
}
