/*
 * Renders history-model records as compact JSON-like text for logging. The single-record method
 * picks a fixed set of version fields. It adds the date fields for the no-interruption, no-overlap
 * model, and enable or status where the type has them, then writes every value as a quoted string.
 * The list method wraps those objects in brackets, and the group method nests the bo data and
 * timeline list under the bo id.
 */
package kd.hr.hbp.business.service.history.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelDataLogUtil implements HisModelConstants {

    public static String getHisModelDyLogStr(DynamicObject dy, HisModelTypeEnum hisModelTypeEnum) {
        List<String> logFields = Lists.newArrayListWithCapacity(10);
        logFields.add("id");
        logFields.add("boid");
        logFields.add("iscurrentversion");
        logFields.add("datastatus");
        logFields.add("sourcevid");
        logFields.add("hisversion");
        // Only this model type logs bsed, bsled and firstbsed; other types log the version fields
        // alone.
        if (hisModelTypeEnum == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            logFields.add("bsed");
            logFields.add("bsled");
            logFields.add("firstbsed");
        }
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();

        if (properties.containsKey("enable")) {
            logFields.add("enable");
        }
        if (properties.containsKey("status")) {
            logFields.add("status");
        }
        StringBuilder logStrSb = new StringBuilder();

        try {
            logStrSb.append("{");

            // fromDatabase comes first, so the output always shows whether the record was loaded
            // or new. Example: {"fromDatabase":"true","id":"1001",...}.
            logStrSb.append("\"").append("fromDatabase").append("\":\"").append(dy.getDataEntityState().getFromDatabase()).append("\",");

            logFields.forEach(field -> {
                logStrSb.append("\"").append(field).append("\":\"");
                IDataEntityProperty property = properties.get(field);

                // Dates are printed through formatDate, basedata references as the referenced
                // object's id, and other values through getString. A null value is written as the
                // text null inside the quotes.
                if (property instanceof DateTimeProp) {
                    if (dy.getDate(field) == null) {
                        logStrSb.append("null");
                    } else {
                        logStrSb.append(HRDateTimeUtils.formatDate(dy.getDate(field)));
                    }
                } else if (property instanceof BasedataProp) {
                    Object val = dy.get(field);
                    if (val instanceof DynamicObject) {
                        logStrSb.append(((DynamicObject) val).getString("id"));
                    } else if (val == null) {
                        logStrSb.append("null");
                    } else {
                        logStrSb.append(dy.getString(field));
                    }
                } else {
                    // A listed field the type does not declare prints this marker instead of
                    // failing. Only the fixed version fields can reach this branch, because enable
                    // and status are added only when present.
                    if (property == null) {
                        logStrSb.append("field not exist.");
                    } else {
                        Object val = dy.get(field);
                        if (val == null) {
                            logStrSb.append("null");
                        } else {
                            logStrSb.append(dy.getString(field));
                        }
                    }
                }
                logStrSb.append("\",");
            });
            // Drops the comma after the last field before closing the object.
            if (logStrSb.toString().endsWith(",")) {
                logStrSb.deleteCharAt(logStrSb.length() - 1);
            }
            logStrSb.append("}");
        } catch (Exception e) {

        }
        return logStrSb.toString();
    }

    public static String getHisModelDyLogStr(List<DynamicObject> dys, HisModelTypeEnum hisModelTypeEnum) {
        StringBuilder logStrSb = new StringBuilder();
        logStrSb.append("[");
        for (DynamicObject dy : dys) {
            logStrSb.append(getHisModelDyLogStr(dy, hisModelTypeEnum)).append(",");
        }
        // An empty list gives "[]", because nothing ends with a comma then.
        if (logStrSb.toString().endsWith(",")) {
            logStrSb.deleteCharAt(logStrSb.length() - 1);
        }
        logStrSb.append("]");
        return logStrSb.toString();
    }

    public static String getHisBoIdDataGroupLogStr(HisBoIdDataGroup hisBoIdDataGroup, HisModelTypeEnum hisModelTypeEnum) {
        return "{\"boId\":\"" + hisBoIdDataGroup.getBoId() + "\",\"boData\":" + getHisModelDyLogStr(hisBoIdDataGroup.getBoData(), hisModelTypeEnum)
                + ",\"timeLineList\":" + getHisModelDyLogStr(hisBoIdDataGroup.getTimeLineList(), hisModelTypeEnum) + "}";
    }
}
