/*
 * Builds JSON-like log strings for multi-version timeline records to help trace problems. The
 * single-record method prints id, startdate, enddate, iscurrentdata and isdeleted, then the given
 * logic keys. The two collection overloads wrap one such object per record in square brackets.
 * Formatting is best-effort: an exception stops further output, but the text built so far is still
 * returned.
 */
package kd.hr.hbp.business.service.timeline.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <br/>
 *
 * @description: 时间轴数据日志工具类
 */
@SdkInternal
public class TimelineDataLogUtil {

	/**
	 * @description 获取动态对象（多版本）数据的日志串，方便排错
	 * @param dy 动态对象（多版本）数据
	 * @param logicKeys 生效日期和失效日期之外的主要逻辑字段
	 * @return 日志串
	 */
	public static String getTimelineDyLogStr(DynamicObject dy, Set<String> logicKeys) {
		// Fixed fields come first; a logic key that matches one of them is printed twice, since a
		// list is used.
		List<String> logFields = Lists.newArrayListWithCapacity(10);
		logFields.add("id");
		logFields.add("startdate");
		logFields.add("enddate");
		logFields.add("iscurrentdata");
		logFields.add("isdeleted");
		logFields.addAll(logicKeys);
		StringBuilder logStrSb = new StringBuilder();
		// 拼接出错时忽略异常，返回已拼接的部分
		try {
			DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
			logStrSb.append("{");
			logFields.forEach(field -> {
				// Every value, including the word null, is written inside quotes, e.g.
				// {"id":"1001","startdate":"null",...}.
				logStrSb.append("\"").append(field).append("\":\"");
				IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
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
				} else if (property == null) {
					logStrSb.append("field not exist.");
				} else {
					Object val = dy.get(field);
					if (val == null) {
						logStrSb.append("null");
					} else {
						logStrSb.append(dy.getString(field));
					}
				}
				logStrSb.append("\",");
			});
			if (logStrSb.toString().endsWith(",")) {
				logStrSb.deleteCharAt(logStrSb.length() - 1);
			}
			logStrSb.append("}");
		} catch (Exception ignored) {
		}
		return logStrSb.toString();
	}

	/**
	 * @description 获取动态对象（多版本）数据的日志串，方便排错
	 * @param dys 动态对象（多版本）数据
	 * @param logicKeys 生效日期和失效日期之外的主要逻辑字段
	 * @return 日志串（格式为对象串集合）
	 */
	public static String getTimelineDyLogStr(List<DynamicObject> dys, Set<String> logicKeys) {
		StringBuilder logStrSb = new StringBuilder();
		logStrSb.append("[");
		for (DynamicObject dy : dys) {
			logStrSb.append(getTimelineDyLogStr(dy, logicKeys)).append(",");
		}
		// An empty list yields "[]", because no comma was appended to trim.
		if (logStrSb.toString().endsWith(",")) {
			logStrSb.deleteCharAt(logStrSb.length() - 1);
		}
		logStrSb.append("]");
		return logStrSb.toString();
	}

	/**
	 * @description 获取动态对象（多版本）数据的日志串，方便排错
	 * @param dys 动态对象（多版本）数据
	 * @param logicKeys 生效日期和失效日期之外的主要逻辑字段
	 * @return 日志串（格式为对象串集合）
	 */
	public static String getTimelineDyLogStr(DynamicObjectCollection dys, Set<String> logicKeys) {
		StringBuilder logStrSb = new StringBuilder();
		logStrSb.append("[");
		for (DynamicObject dy : dys) {
			logStrSb.append(getTimelineDyLogStr(dy, logicKeys)).append(",");
		}
		// Same assembly as the List overload, here applied to a DynamicObjectCollection.
		if (logStrSb.toString().endsWith(",")) {
			logStrSb.deleteCharAt(logStrSb.length() - 1);
		}
		logStrSb.append("]");
		return logStrSb.toString();
	}

}
