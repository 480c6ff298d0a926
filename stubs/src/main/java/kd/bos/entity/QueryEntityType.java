/* Stand-in for the host's QueryEntityType: a query over a main entity, whose fields it reads. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QueryEntityType extends MainEntityType {
    private String entityName;

    public QueryEntityType(String name) {
        super(name);
    }

    /** Number of the main entity the query reads. */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The entities the query joins besides its main entity; a query here reads its main entity only. */
    public List<DynamicObjectType> getAllJoinEntityType() {
        return new ArrayList<>();
    }
}
