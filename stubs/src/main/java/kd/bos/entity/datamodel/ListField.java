/*
 * Stand-in for the host's ListField.
 */
package kd.bos.entity.datamodel;

/**
 * ListField
 */
public class ListField {
}
