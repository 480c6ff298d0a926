/*
 * Stand-in for the host's FilterField.
 */
package kd.bos.entity.filter;

/**
 * FilterField
 */
public class FilterField {
}
