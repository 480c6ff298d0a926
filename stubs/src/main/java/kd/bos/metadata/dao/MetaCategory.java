/*
 * Stand-in for the host's MetaCategory.
 */
package kd.bos.metadata.dao;

/**
 * MetaCategory
 */
public enum MetaCategory {
    ;
}
