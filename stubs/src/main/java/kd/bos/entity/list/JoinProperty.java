/*
 * Stand-in for the host's JoinProperty.
 */
package kd.bos.entity.list;

/**
 * JoinProperty
 */
public class JoinProperty {
}
