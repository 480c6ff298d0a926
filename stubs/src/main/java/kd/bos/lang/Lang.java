/* Stand-in for the host's language enum. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
