/*
 * Stand-in for the host's PKTempTable.
 */
package kd.bos.db.pktemptable;

/**
 * PKTempTable
 */
public class PKTempTable {
}
