/* Stand-in for the host's data-entity cache of one type: the in-memory store keeps no cache, so nothing is held to drop. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
