/*
 * Stand-in for the host's DataSetInput.
 */
package kd.bos.algo.input;

/**
 * DataSetInput
 */
public class DataSetInput {
}
