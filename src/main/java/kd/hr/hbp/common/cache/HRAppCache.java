package kd.hr.hbp.common.cache;

/**
 * HRAppCache
 */
public class HRAppCache {
}
