/*
 * Stand-in for the host's Algo.
 */
package kd.bos.algo;

/**
 * Algo
 */
public class Algo {
}
