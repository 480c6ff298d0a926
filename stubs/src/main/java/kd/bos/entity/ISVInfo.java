/* Stand-in for the host's developer (ISV) information. */
package kd.bos.entity;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
