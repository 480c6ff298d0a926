/* Stand-in for the host's reference-property contract. */
package kd.bos.dataentity.metadata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public interface IComplexProperty extends IDataEntityProperty {
    /** The loaded referenced objects of the given entities, under this property and its type. */
    Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(List<Object> dataEntities);
}
