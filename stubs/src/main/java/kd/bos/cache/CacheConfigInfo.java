/* Stand-in for the host's cache configuration (timeout, sizes, time to live); the in-memory stand-in keeps entries for the process. */
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;
    private int maxItemSize;
    private boolean timeToLive;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
