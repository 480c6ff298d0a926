package kd.hr.hbp.common.cache;

/**
 * 按应用（或页面）隔离的缓存
 */
public interface IHRAppCache {
}
