package kd.hr.hbp.common.cache;

/**
 * IHRAppCache
 */
public interface IHRAppCache {
}
