/*
 * Stand-in for the host's FilterFunction.
 */
package kd.bos.algox;

/**
 * FilterFunction
 */
public abstract class FilterFunction {
}
