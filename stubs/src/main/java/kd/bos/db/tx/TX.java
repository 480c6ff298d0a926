/*
 * Stand-in for the host's TX.
 */
package kd.bos.db.tx;

/**
 * TX
 */
public class TX {
}
