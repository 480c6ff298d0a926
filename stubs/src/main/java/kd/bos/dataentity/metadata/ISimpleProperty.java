/*
 * Stand-in for the host's ISimpleProperty.
 */
package kd.bos.dataentity.metadata;

/**
 * ISimpleProperty
 */
public interface ISimpleProperty {
}
