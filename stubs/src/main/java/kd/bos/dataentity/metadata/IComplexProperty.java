/*
 * Stand-in for the host's IComplexProperty.
 */
package kd.bos.dataentity.metadata;

/**
 * IComplexProperty
 */
public interface IComplexProperty {
}
