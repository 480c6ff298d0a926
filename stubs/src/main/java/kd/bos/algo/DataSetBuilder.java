/*
 * Stand-in for the host's DataSetBuilder.
 */
package kd.bos.algo;

/**
 * DataSetBuilder
 */
public class DataSetBuilder {
}
