/*
 * Stand-in for the host's JoinEntity.
 */
package kd.bos.entity.list;

/**
 * JoinEntity
 */
public class JoinEntity {
}
