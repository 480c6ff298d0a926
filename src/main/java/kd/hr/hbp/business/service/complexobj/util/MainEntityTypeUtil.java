/*
 * Loads entity metadata through EntityMetadataCache and memoizes it per entity number in a map
 * owned by each instance, so repeated lookups skip the loader.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class MainEntityTypeUtil {

    private final static Log LOGGER = LogFactory.getLog(MainEntityTypeUtil.class);

    private final Map<String, MainEntityType> mainEntityTypeMap;

    public MainEntityTypeUtil() {
        this.mainEntityTypeMap = new HashMap<>(16);
    }


    public MainEntityType getMainEntityType(String entityNumber) {
        // An empty number yields null rather than an exception.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return null;
        }
        MainEntityType mainEntityType = mainEntityTypeMap.get(entityNumber);
        if (mainEntityType == null) {
            // A load failure is logged and rethrown as KDBizException, and nothing is cached for
            // that number.
            try {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception exception) {
                LOGGER.error("Error while getting the main entity type, entityNumber: {}", entityNumber, exception);
                throw new KDBizException(exception, new ErrorCode("", entityNumber + " entity type error."));
            }
            mainEntityTypeMap.put(entityNumber, mainEntityType);
        }
        return mainEntityType;
    }

    public String getEntityDisplayName(String entityNumber) {
        // For an empty number getMainEntityType returns null, so this call throws
        // NullPointerException.
        return getMainEntityType(entityNumber).getDisplayName().getLocaleValue();
    }
}
