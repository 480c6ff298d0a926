/* Stand-in for the host's user service: the context's user as a bos_user object. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public class UserServiceHelper {
    /** The stored user of the context or, when none is stored, one holding its id, number and name; the selected fields are all loaded. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = MemoryStore.load("bos_user", userId);
        if (user == null) {
            user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"), userId);
            user.set("number", RequestContext.get().getUserName());
            user.set("name", RequestContext.get().getUserName());
        }
        return user;
    }
}
