/* Stand-in for the host's QueryEntityType. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }
}
