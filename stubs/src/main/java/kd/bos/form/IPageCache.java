/* Stand-in for the host's page cache. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void remove(String key);
}
