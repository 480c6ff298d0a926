/* Stand-in for the host's app helper: a form's app is the app of its entity definition. */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null || !EntityMetadataCache.isDefined(formNumber)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formNumber);
        return type.getAppId();
    }
}
