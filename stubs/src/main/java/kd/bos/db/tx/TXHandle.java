/*
 * Stand-in for the host's TXHandle.
 */
package kd.bos.db.tx;

/**
 * TXHandle
 */
public class TXHandle {
}
