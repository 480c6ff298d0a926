/*
 * Builds and writes timeline change log rows to hbp_timelinelog. buildModifyContent produces a map
 * of before and after content keyed by primary-key strings. batchInsertLog then writes one log row
 * per key, filling in the current user, the entity name, the object id, the natural key taken from
 * the configured logic-key fields, the event id, the serialized change and any requested business
 * field values. The one-argument insert reads the instance map, so that map must be set through
 * the setter before the call.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.hr.hbp.business.log.AttachmentLogInfo;
import kd.hr.hbp.business.log.LogEntityModifyInfo;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 日志的构造
 */
@SdkInternal
public class TimelineLogHandler implements TimelineLogConstants {

    /**
     * Keys are primary-key strings; batchInsertLog turns each one back into a Long to look up its
     * row.
     */
    private Map<String, LogEntityModifyInfo> modifyInfoMap = new HashMap<>();

    public Map<String, LogEntityModifyInfo> getModifyInfoMap() {
        return modifyInfoMap;
    }

    public void setModifyInfoMap(Map<String, LogEntityModifyInfo> modifyInfoMap) {
        this.modifyInfoMap = modifyInfoMap;
    }

    /**
     * 批量保存日志
     * @param dys
     */
    public void batchInsertLog(List<DynamicObject> dys,String logBizCustomVal) {
        // A fresh event id for each call ties together all log rows written by that call.
        batchInsertLog(dys,Long.valueOf(ID.genLongId()),logBizCustomVal,modifyInfoMap);
    }

    public void batchInsertLog(List<DynamicObject> dys,Long eventId,String logBizCustomVal,Map<String, LogEntityModifyInfo> modifyInfoMap) {
        // The entity name is taken from the first row only, so every row is logged under that
        // name. An empty list throws at get(0).
        String entityNumber = dys.get(0).getDynamicObjectType().getName();
        // toMap throws IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> idToDyMap = dys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
        LogHandlerUtil.writeLog("hbp_timelinelog", modifyInfoMap, (logDy, pk) -> {
            logDy.set("userid", Long.valueOf(RequestContext.get().getCurrUserId()));//人员id
            logDy.set("entitynumber", entityNumber);//实体编码
            logDy.set("opobjid",Long.valueOf(pk)); // 业务对象id
            logDy.set("oplogickey",getLogicKeyValue(idToDyMap.get(Long.valueOf(pk)),entityConfig.getLogicKey()));// 自然键
            logDy.set("eventid", eventId);//事件ID
            logDy.set("modifycontent", SerializationUtils.toJsonString(modifyInfoMap.get(pk)));// 操作内容记录
            logDy.set("bizcustomval", getLogBizCustomVal(idToDyMap.get(Long.valueOf(pk)),logBizCustomVal));// 业务自定义数据
            return logDy;
        });
    }

    private String getLogBizCustomVal(DynamicObject dy,String logBizCustomVal) {
        // A null or blank field list gives an empty string without touching the row.
        if (HRStringUtils.isBlank(logBizCustomVal)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Field names are comma-separated. For "org,code", where org is a reference with id 100
        // and code is "A1", the result is "100,A1". Names the row does not have are skipped.
        String[] split = logBizCustomVal.split(","); // 用于存储字段名称的数组
        Arrays.stream(split).forEach(key -> {
            if (dy.containsProperty(key)) {
                Object value = dy.get(key); // 获取字段值
                if (value instanceof DynamicObject) {
                    result.append(((DynamicObject) value).getString("id")).append(",");
                } else {
                    result.append(dy.getString(key)).append(",");
                }
            }
        });

        // Drops the trailing comma. If no field matched, result is already "" and stays unchanged.
        if (result.toString().endsWith(",")) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Unlike getLogBizCustomVal, this has no containsProperty check, and the values come out in
     * the set's iteration order.
     */
    private String getLogicKeyValue(DynamicObject dy,Set<String> logicKey) {
        StringBuilder stringBuilder = new StringBuilder();
            for (String key : logicKey) {
                Object value = dy.get(key);
                if(value instanceof DynamicObject)
                    stringBuilder.append(((DynamicObject) value).getString("id")).append(",");
                else
                    stringBuilder.append(dy.getString(key)).append(",");
            }
        // Cuts off the final comma, so for example "100,A1," becomes "100,A1".
        return stringBuilder.substring(0, stringBuilder.toString().length() - 1);
    }

    /**
     * 组装日志变更前后内容
     * @param operationKey
     * @param dys
     * @return
     */
    public Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, final DynamicObject[] dys) {
        // Passes null as the third argument to LogHandlerUtil; the overload below passes null
        // there too, along with the attachment before-and-after list.
        return LogHandlerUtil.buildModifyContent(operationKey,dys,null);
    }

    /**
     * 新增或修改操作时组装日志变更前后内容
     * @param operationKey
     * @param dys
     * @param attachmentLogInfoList 附件前后对比日志信息
     * @return
     */
    public Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, final DynamicObject[] dys, List<AttachmentLogInfo> attachmentLogInfoList) {
        return LogHandlerUtil.buildModifyContent(operationKey,dys,null,attachmentLogInfoList);
    }

}
