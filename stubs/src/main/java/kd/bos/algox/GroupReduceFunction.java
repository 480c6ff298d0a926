/*
 * Stand-in for the host's GroupReduceFunction.
 */
package kd.bos.algox;

/**
 * GroupReduceFunction
 */
public abstract class GroupReduceFunction {
}
