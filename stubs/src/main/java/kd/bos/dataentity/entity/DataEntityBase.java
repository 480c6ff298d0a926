/* Stand-in for the host's data-entity base: an entity with a primary key and a state. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
