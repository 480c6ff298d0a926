/*
 * Stand-in for the host's QueryEntity: the designer's root entity of a query entity.
 */
package kd.bos.metadata.entity;

public class QueryEntity {

    private final String id;

    public QueryEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The joined entities of the query entity defined under this id. */
    public java.util.List<kd.bos.entity.list.JoinEntity> getJoinEntitys() {
        return ((kd.bos.entity.QueryEntityType) kd.bos.entity.EntityMetadataCache.getDataEntityType(id)).getJoinEntitys();
    }
}
