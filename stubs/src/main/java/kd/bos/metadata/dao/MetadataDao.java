/*
 * Stand-in for the host's MetadataDao.
 */
package kd.bos.metadata.dao;

/**
 * MetadataDao
 */
public class MetadataDao {
}
