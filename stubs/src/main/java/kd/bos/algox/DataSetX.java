/*
 * Stand-in for the host's DataSetX.
 */
package kd.bos.algox;

/**
 * DataSetX
 */
public class DataSetX {
}
