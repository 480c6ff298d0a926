/*
 * Stand-in for the host's sharding settings: whether a space is stored as the empty string.
 */
package kd.bos.xdb;

public class XDBConfig {
    private static final XDBConfig INSTANCE = new XDBConfig();

    public static XDBConfig get() {
        return INSTANCE;
    }

    public boolean isSpaceAsEmptyString() {
        return Boolean.getBoolean("xdb.space.as.empty");
    }
}
