/*
 * Stand-in for the host's RowX.
 */
package kd.bos.algox;

/**
 * RowX
 */
public class RowX {
}
