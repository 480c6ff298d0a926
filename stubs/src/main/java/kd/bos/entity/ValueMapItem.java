/*
 * Stand-in for the host's ValueMapItem.
 */
package kd.bos.entity;

/**
 * ValueMapItem
 */
public class ValueMapItem {
}
