/*
 * One compiled custom function in HRFunctionHelper's cache: its key (tenant, account and function
 * name), the hash of the expression it was compiled from and the time it was last used, which
 * slides the cache's expiry window.
 */
package kd.hr.hbp.business.function.helper;

/**
 * 自定义函数缓存实体
 */
public class HRFunctionCacheEntity {

    private final String key;

    private final String funcExpSha;

    private long currentTimeMillis;

    public HRFunctionCacheEntity(String key, String funcExpSha, long currentTimeMillis) {
        this.key = key;
        this.funcExpSha = funcExpSha;
        this.currentTimeMillis = currentTimeMillis;
    }

    public String getFuncExpSha() {
        return funcExpSha;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
    }
}
