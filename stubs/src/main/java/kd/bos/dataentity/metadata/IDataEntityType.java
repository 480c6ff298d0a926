/* Stand-in for the host's entity-type contract. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();
}
