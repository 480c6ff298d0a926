/* Stand-in for the host's language enum. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** The language tag, e.g. zh_CN. */
    public String getLangTag() {
        return name();
    }

    public static Lang get() {
        return zh_CN;
    }
}
