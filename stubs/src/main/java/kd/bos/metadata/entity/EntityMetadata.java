/*
 * Stand-in for the host's EntityMetadata.
 */
package kd.bos.metadata.entity;

/**
 * EntityMetadata
 */
public class EntityMetadata {
}
