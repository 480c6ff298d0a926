/* Stand-in for the host's property list, also looked up by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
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

    /** The collection (entry) properties; includeReference is kept for the host's signature. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeReference) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                result.add((ICollectionProperty) property);
            }
        }
        return result;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
