/*
 * Stand-in for the host's large IN settings: refuses an IN list over the configured size.
 */
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    public static void limitInSize(int size) {
        int limit = Integer.getInteger("orm.hugein.limit", 100000);
        if (size > limit) {
            throw new IllegalArgumentException("in size " + size + " exceeds " + limit);
        }
    }
}
