/*
 * Stand-in for the host's SubEntryType.
 */
package kd.bos.entity;

/**
 * SubEntryType
 */
public class SubEntryType {
}
