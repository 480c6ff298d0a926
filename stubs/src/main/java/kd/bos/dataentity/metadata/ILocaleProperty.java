/*
 * Stand-in for the host's ILocaleProperty.
 */
package kd.bos.dataentity.metadata;

/**
 * ILocaleProperty
 */
public interface ILocaleProperty {
}
