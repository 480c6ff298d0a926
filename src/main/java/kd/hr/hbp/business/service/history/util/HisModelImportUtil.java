/*
 * Builds the suffix "_userId_requestId", which keeps cached import data separate per user and per
 * request.
 */
package kd.hr.hbp.business.service.history.util;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelImportUtil {
    public static String getImportCacheKeySuffix() {
        return "_" + RequestContext.get().getCurrUserId() + "_" + RequestContext.get().getRequestId();
    }
}
