/* Stand-in for the host's data entity base: a primary key value and the entity's state. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
