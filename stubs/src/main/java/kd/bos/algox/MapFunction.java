/*
 * Stand-in for the host's MapFunction.
 */
package kd.bos.algox;

/**
 * MapFunction
 */
public abstract class MapFunction {
}
