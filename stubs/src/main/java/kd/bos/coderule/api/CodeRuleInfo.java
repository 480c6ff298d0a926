/* Stand-in for the host's code rule of an entity: a prefix and a running serial number. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;
    private int serial;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    /** The next number of this rule: the prefix and a six-digit serial. */
    public synchronized String nextNumber() {
        return String.format("%s%06d", prefix, ++serial);
    }
}
