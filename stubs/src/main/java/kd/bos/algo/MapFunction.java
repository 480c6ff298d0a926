/*
 * Stand-in for the host's MapFunction.
 */
package kd.bos.algo;

/**
 * MapFunction
 */
public abstract class MapFunction {
}
