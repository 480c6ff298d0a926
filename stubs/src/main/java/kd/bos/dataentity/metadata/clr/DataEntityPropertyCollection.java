/* Stand-in for the host's property list, also looked up by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        return stream().filter(IComplexProperty.class::isInstance).map(IComplexProperty.class::cast).collect(Collectors.toList());
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        return stream().filter(ICollectionProperty.class::isInstance).map(ICollectionProperty.class::cast).collect(Collectors.toList());
    }
}
