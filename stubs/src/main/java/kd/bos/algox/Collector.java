/*
 * Stand-in for the host's Collector.
 */
package kd.bos.algox;

/**
 * Collector
 */
public interface Collector<T> {
}
