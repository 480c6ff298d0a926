/* Stand-in for the host's simple (scalar) property contract. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isEncrypt();
}
