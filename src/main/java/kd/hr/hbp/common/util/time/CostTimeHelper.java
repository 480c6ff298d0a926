/*
 * Measures elapsed time and logs it to a logger named for the given class. One mark taken at start
 * gives the total, and one mark moved at each step gives step durations.
 */
package kd.hr.hbp.common.util.time;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 耗时统计：从开始计时起记录各步骤耗时与总耗时。
 */
public class CostTimeHelper {
    private final Log log;
    /**
     * Timing starts at construction, so create alone is enough; nestedStart resets both marks.
     */
    private long startTime = System.currentTimeMillis();
    private long lastTime = startTime;

    private CostTimeHelper(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }

    /**
     * 创建
     */
    public static CostTimeHelper create(Class<?> clazz) {
        return new CostTimeHelper(clazz);
    }

    /**
     * 开始计时；logStart为true时记录开始
     */
    public void nestedStart(boolean logStart) {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        if (logStart) {
            log.info("cost time start");
        }
    }

    /**
     * 记录自上一步以来的耗时
     */
    public void logCostKey(String key, boolean isLog, String message) {
        long now = System.currentTimeMillis();
        if (isLog) {
            log.info("{} {} cost:{}ms", key, message, now - lastTime);
        }
        // The mark moves even when nothing is logged. For example, steps at 100 ms and 250 ms
        // after start report 100 ms and then 150 ms.
        lastTime = now;
    }

    /**
     * 自开始计时以来的总耗时（毫秒）
     */
    public long getTotalCostTime() {
        return System.currentTimeMillis() - startTime;
    }
}
