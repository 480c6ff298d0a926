/*
 * Stand-in for the host's Input.
 */
package kd.bos.algo;

/**
 * Input
 */
public interface Input {
}
