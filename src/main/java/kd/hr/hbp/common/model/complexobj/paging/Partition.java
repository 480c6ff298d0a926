/*
 * Immutable paging window tied to one entity, which can be matched by either its number or its
 * alias. A query asks it for the start row and row count of an entity key: a matching key gets the
 * stored values and any other key gets -1.
 */
package kd.hr.hbp.common.model.complexobj.paging;

import java.io.Serializable;

/**
 * 分页分区：分页实体（按实体编码或别名）读取的起始行和行数；其它实体及 -1 表示不分页
 */
public class Partition implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized partitions compatible when they are passed between
     * processes.
     */
    private static final long serialVersionUID = -6062722185370117316L;

    private final String entityNumber;
    private final String entityAlias;
    private final int start;
    private final int limit;

    public Partition(String entityNumber, String entityAlias, int start, int limit) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.start = start;
        this.limit = limit;
    }

    /**
     * A null key never matches, even when entityNumber or entityAlias is itself null.
     */
    private boolean isPartitionEntity(String entityKey) {
        return entityKey != null && (entityKey.equals(entityNumber) || entityKey.equals(entityAlias));
    }

    /**
     * For example, with new Partition("a", "x", 200, 50), getEntityStart("x") gives 200 and
     * getEntityLimit("a") gives 50. Any other key gives -1 from both methods.
     */
    public int getEntityStart(String entityKey) {
        return isPartitionEntity(entityKey) ? start : -1;
    }

    public int getEntityLimit(String entityKey) {
        return isPartitionEntity(entityKey) ? limit : -1;
    }

    @Override
    public String toString() {
        return "Partition{" + entityNumber + "/" + entityAlias + ", start=" + start + ", limit=" + limit + "}";
    }
}
