/* Stand-in for the host's transaction entry point. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
