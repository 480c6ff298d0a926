/*
 * Stand-in for the host's AlgoException.
 */
package kd.bos.algo;

/**
 * AlgoException
 */
public class AlgoException {
}
