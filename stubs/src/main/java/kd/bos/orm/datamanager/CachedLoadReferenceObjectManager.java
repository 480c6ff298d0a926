/*
 * Stand-in for the host's CachedLoadReferenceObjectManager.
 */
package kd.bos.orm.datamanager;

/**
 * CachedLoadReferenceObjectManager
 */
public class CachedLoadReferenceObjectManager {
}
