/* Stand-in for the host's entry type contract. */
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
    IDataEntityProperty getSeqProperty();
}
