/*
 * Shared helpers for history-model entities. They detect whether an entity type inherits one of
 * the history templates, cut effective dates (bsed, bsled) to whole days and fill in missing end
 * dates. The safe* and has* methods read or write masterid, status and enable only when the entity
 * type declares them, so one code path serves types with and without those fields. The
 * writeReviseLog pair turns old and new versions into per-record change info and writes one
 * hbp_hismodellog row per record, and all rows from one call share an event id.
 */
package kd.hr.hbp.business.service.history.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.hr.hbp.business.log.LogEntityModifyInfo;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelCommonUtil implements HisModelConstants {

    public static boolean isInheritHisModelTemplate(MainEntityType dataEntityType) {
        // True if the type inherits from any of these five templates; the checks stop at the first
        // match.
        return dataEntityType.isInheritFrom("2/TXG194/JP1") || dataEntityType.isInheritFrom("2/TYOWOSM0TE") ||
                dataEntityType.isInheritFrom("2/TYVXZRP5/F") || dataEntityType.isInheritFrom("2/TYD9B+8LRE") ||
                dataEntityType.isInheritFrom("2/TYGWXZFXTV");
    }


    public static Date getToday() {
        long current = System.currentTimeMillis();
        // (current + raw offset) % one day is the time already passed since local midnight, so
        // subtracting it gives local midnight as an instant. Example at UTC+8 with local time
        // 10:30: the offset is 28800000, the remainder is 10.5 hours, and the result is 16:00 UTC
        // on the previous day, which is 00:00 local. Only the zone's raw offset is used.
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % 86400000L;
        return new Date(dayTime);
    }

    /**
     * 将时间字段去除时分秒
     */
    public static void removeDateHMS(List<DynamicObject> dataList) {
        // Truncates both the start and end date in place on every element; the list itself is not
        // replaced.
        dataList.forEach(data -> {
            data.set("bsed", HRDateTimeUtils.truncateDate(data.getDate("bsed")));
            data.set("bsled", HRDateTimeUtils.truncateDate(data.getDate("bsled")));
        });
    }

    /**
     * 将时间字段去除时分秒
     */
    public static Date removeDateHMS(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }

    /**
     * 设置默认结束日期
     *
     * @param dataList   实体数据列表
     * @param maxEndDate 结束日期
     */
    public static void setDefaultEndData(List<DynamicObject> dataList, Date maxEndDate) {
        // A null limit falls back to the timeline's maximum effective end date. Only records whose
        // bsled is still null are filled, and existing end dates are kept.
        if (maxEndDate == null) {
            maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
        }
        for (DynamicObject data : dataList) {
            if (data.getDate("bsled") == null) {
                data.set("bsled", maxEndDate);
            }
        }
    }

    public static void safeSetMasterId(DynamicObject dynamicObject, long masterId) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        // Scanning the type's properties first makes this a no-op for types without masterid,
        // instead of a failure on an unknown property.
        if (properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "masterid"))) {
            dynamicObject.set("masterid", masterId);
        }
    }

    public static void safeSetStatus(DynamicObject dynamicObject, String status) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "status"))) {
            dynamicObject.set("status", status);
        }
    }

    public static String safeGetEnable(DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "enable"))) {
            return dynamicObject.getString("enable");
        } else {
            // 默认启用
            return "1";
        }
    }

    public static String safeGetStatus(DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "status"))) {
            return dynamicObject.getString("status");
        } else {
            // 默认已审核
            return "C";
        }
    }

    public static boolean hasEnableField(DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        return properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "enable"));
    }

    public static boolean hasStatusField(DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        return properties.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "status"));
    }

    public static boolean isBoEffected(DynamicObject boDy) {

        boolean result = false;

        // Records not loaded from the database are never treated as in effect.
        if (!boDy.getDataEntityState().getFromDatabase()) {
            return false;
        }
        // When both fields exist, the record is in effect only if status is "C" and enable is
        // anything but "10". If either field is missing, any record loaded from the database
        // counts as in effect. Example: status "C" with enable "1" gives true, and status "A"
        // gives false.
        if (hasEnableField(boDy) && hasStatusField(boDy)) {
            String status = boDy.getString("status");
            String enable = boDy.getString("enable");
            if ("C".equals(status) && !"10".equals(enable)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    // 记录修改日志
    public static void writeReviseLog(String opKey, String opType, DynamicObject[] newDys, DynamicObject[] oldDys) {
        // A null or empty new array logs nothing. The entity number comes from the first element,
        // so all elements are expected to share one type.
        if (newDys == null || newDys.length == 0) {
            return;
        }
        String entityNumber = newDys[0].getDynamicObjectType().getName();
        Map<String, LogEntityModifyInfo> modifyContent = LogHandlerUtil.buildModifyContent(opKey, newDys, oldDys);
        writeReviseLog(opType, entityNumber, modifyContent);
    }

    // 记录修改日志
    public static void writeReviseLog(String opType, String entityNumber, Map<String, LogEntityModifyInfo> modifyInfoMap) {
        // One id is generated per call, so every log row from this batch carries the same eventid.
        long eventId = ID.genLongId();
        LogHandlerUtil.writeLog("hbp_hismodellog", modifyInfoMap, (logDy, pk) -> {
            LogEntityModifyInfo logEntityModifyInfo = modifyInfoMap.get(pk);
            if (logEntityModifyInfo == null) {
                return null;
            }
            logDy.set("userid", RequestContext.get().getCurrUserId());
            logDy.set("entitynumber", entityNumber);
            // Each key is parsed as a long, so modifyInfoMap keys must be numeric ids. The whole
            // change info is stored as JSON in modifycontent.
            logDy.set("opobjid", Long.valueOf(pk));
            logDy.set("modifycontent", SerializationUtils.toJsonString(logEntityModifyInfo));
            logDy.set("optype", opType);
            logDy.set("eventid", eventId);
            logDy.set("boid", logEntityModifyInfo.getBoId());
            return logDy;
        });
    }
}
