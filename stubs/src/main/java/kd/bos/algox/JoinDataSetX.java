/*
 * Stand-in for the host's JoinDataSetX.
 */
package kd.bos.algox;

/**
 * JoinDataSetX
 */
public class JoinDataSetX {
}
