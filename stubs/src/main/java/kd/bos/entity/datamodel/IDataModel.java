/* Stand-in for the host's IDataModel. */
package kd.bos.entity.datamodel;

public interface IDataModel {
}
