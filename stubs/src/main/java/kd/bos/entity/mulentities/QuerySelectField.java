/*
 * Stand-in for the host's QuerySelectField.
 */
package kd.bos.entity.mulentities;

/**
 * QuerySelectField
 */
public class QuerySelectField {
}
