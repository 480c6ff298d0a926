/*
 * Stand-in for the host's QueryEntity.
 */
package kd.bos.metadata.entity;

/**
 * QueryEntity
 */
public class QueryEntity {
}
