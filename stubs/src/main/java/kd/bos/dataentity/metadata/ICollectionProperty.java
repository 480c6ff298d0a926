/*
 * Stand-in for the host's ICollectionProperty.
 */
package kd.bos.dataentity.metadata;

/**
 * ICollectionProperty
 */
public interface ICollectionProperty {
}
