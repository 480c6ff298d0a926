/*
 * Stand-in for the host's SubEntryProp.
 */
package kd.bos.entity.property;

/**
 * SubEntryProp
 */
public class SubEntryProp {
}
