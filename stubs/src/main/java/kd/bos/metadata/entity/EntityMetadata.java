/*
 * Stand-in for the host's EntityMetadata: designer metadata holding the root entity.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final Object rootEntity;

    public EntityMetadata(Object rootEntity) {
        this.rootEntity = rootEntity;
    }

    public Object getRootEntity() {
        return rootEntity;
    }
}
