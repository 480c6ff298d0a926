/* Stand-in for the host's page cache: text values by key for one page. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void remove(String key);
}
