/* Stand-in for the host's complex (reference) property contract. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
