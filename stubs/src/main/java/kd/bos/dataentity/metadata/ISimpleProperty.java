/* Stand-in for the host's simple-property marker: a property holding a plain value. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
