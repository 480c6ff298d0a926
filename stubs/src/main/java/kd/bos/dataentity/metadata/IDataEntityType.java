/* Stand-in for the host's entity-type contract. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();

    String getDBRouteKey();
}
