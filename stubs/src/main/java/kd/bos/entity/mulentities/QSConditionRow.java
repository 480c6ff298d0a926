/*
 * Stand-in for the host's QSConditionRow.
 */
package kd.bos.entity.mulentities;

/**
 * QSConditionRow
 */
public class QSConditionRow {
}
