/*
 * Utility methods for timeline entities, whose records each carry a start date, an end date and a
 * current-data flag, grouped by a set of logic-key fields. Incoming records are grouped by their
 * logic-key values, and the stored timeline records with the same key values are loaded into each
 * group, either through a per-field "in" query or through a filter built from one record. Other
 * methods give new records ids, recompute the current-data flag against today's date, strip
 * time-of-day from the dates, and sort a save list into new, modified and deleted sets for
 * TimelineService logging. The string builders render records for log messages and never throw.
 */
package kd.hr.hbp.business.service.timeline.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 多时间轴服务工具类
 *
 */
@SdkInternal
public class TimeLineServiceUtil implements TimelineConstants {

	/**
	 * 日志记录
	 *
	 */
	private static final Log LOGGER = LogFactory.getLog(TimeLineServiceUtil.class);

	private static final String LATEST_END_DATE = "latestenddate";

	/**
	 * 标识多时间轴元数据是否被其他功能引用该元数据
	 *
	 * @param entityNumber 元数据标识
	 * @return true:被引用，false:未被引用
	 */
	public static boolean entityMetaBeReferenced(final String entityNumber) {
		// The entity number counts as referenced when any bos_objecttyperef row has it as
		// frefobjecttypeid.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_objecttyperef");
		return helper.isExists(new QFilter[] { new QFilter("frefobjecttypeid", "=", entityNumber) });
	}

	/**
	 * 给没id的数据分配id
	 *
	 * @param timelineDataGroups 需要分配id的数据
	 */
	public static void setNewDataIds(List<TimelineDataGroup> timelineDataGroups) {
		// Only records whose id is still 0 are collected, so records that already have ids keep
		// them.
		List<DynamicObject> noIdDataList = timelineDataGroups.stream()
				.flatMap(dataGroup -> dataGroup.getDataList().stream())
				.filter(data -> (data.getLong("id") == 0L)).collect(Collectors.toList());
		if (noIdDataList.isEmpty()) {
			return;
		}
		// The type of the first record is used to generate every id, so all id-less records across
		// the groups must share one entity type; ids are handed out in list order.
		long[] ids = ORM.create().genLongIds(noIdDataList.get(0).getDataEntityType(), noIdDataList.size());
		for (int i = 0; i < noIdDataList.size(); ++i) {
			noIdDataList.get(i).set("id", ids[i]);
		}
	}

	/**
	 * 更新时间轴保存列表中的“是否当前数据”属性为当前时间段;
	 *
	 * @param timelineDyList 时间轴全部数据
	 * @param removeList 删除列表，其中的数据会被置为非当前数据
	 * @param saveList 保存列表，“是否当前数据”发生变化的记录会写入该列表
	 */
	public static void updateIsCurrentDataVal(final List<DynamicObject> timelineDyList,
											  List<DynamicObject> removeList, List<DynamicObject> saveList) {
		// Today is truncated to the day, so a record is current for the whole of each day in its
		// range.
		Date now = HRDateTimeUtils.truncateDate(new Date());
		for (DynamicObject timelineDy : timelineDyList) {
			setIsCurrentData(timelineDy, now, saveList);
		}
		// Removed records are only switched off in memory and are not added to saveList; the
		// caller is expected to persist removeList separately.
		removeList.stream().filter(data -> data.getBoolean("iscurrentdata"))
				.forEach(data -> data.set("iscurrentdata", false));
	}

	/**
	 * 设置是否当前数据字段的值
	 *
	 * @param data 多时间轴数据
	 * @param now 当前时间
	 * @param saveList 保存集合
	 */
	public static void setIsCurrentData(DynamicObject data, Date now, List<DynamicObject> saveList) {
		// A null now falls back to today, truncated to the day.
		now = now == null ? HRDateTimeUtils.truncateDate(new Date()) : now;
		Date startDate = data.getDate("startdate");
		Date endDate = data.getDate("enddate");
		// A record missing either date can never be current, so a set flag is cleared and the
		// record is queued for saving.
		if (startDate == null || endDate == null) {
			if (data.getBoolean("iscurrentdata")) {
				data.set("iscurrentdata", false);
				addListNoRepeat(data, saveList);
			}
			return;
		}
		// Both ends are inclusive: a record whose end date equals today, or whose start date
		// equals today, stays current. Only a change of the flag queues the record, so unchanged
		// records never enter saveList.
		if (!(startDate.getTime() <= now.getTime() && endDate.getTime() >= now.getTime())) {
			if (data.getBoolean("iscurrentdata")) {
				data.set("iscurrentdata", false);
				addListNoRepeat(data, saveList);
			}
		}
		else {
			if (!data.getBoolean("iscurrentdata")) {
				data.set("iscurrentdata", true);
				addListNoRepeat(data, saveList);
			}
		}
	}

	/**
	 * The type must declare both startdate and enddate, or the property lookup yields nothing to
	 * read a display name from.
	 */
	public static Map<String, String> getStartDateAndEndDateDisplayName(final IDataEntityType dataEntityType) {
		final DataEntityPropertyCollection properties = dataEntityType.getProperties();
		IDataEntityProperty startDateProp = (IDataEntityProperty)properties.get("startdate");
		IDataEntityProperty endDateProp = (IDataEntityProperty)properties.get("enddate");
		Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(2);
		nameMap.put("startdate", startDateProp.getDisplayName().getLocaleValue());
		nameMap.put("enddate", endDateProp.getDisplayName().getLocaleValue());
		return nameMap;
	}

	/**
	 * Each saved record goes to the "modify" log if its state says it was loaded from the
	 * database, otherwise to the "new" log; each log call is skipped when its list is empty.
	 */
	public static void writeLog(final DynamicObjectCollection saveList, final List<DynamicObject> removeList, final Long logEventId) {
		List<DynamicObject> newList = Lists.newArrayListWithExpectedSize(16);
		List<DynamicObject> modifyList = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject data : saveList) {
			if (data.getDataEntityState().getFromDatabase()) {
				modifyList.add(data);
			}
			else {
				newList.add(data);
			}
		}
		if (!newList.isEmpty()) {
			TimelineService.getInstance().writeLog("new", newList, logEventId);
		}
		if (!modifyList.isEmpty()) {
			TimelineService.getInstance().writeLog("modify", modifyList, logEventId);
		}
		if (!removeList.isEmpty()) {
			TimelineService.getInstance().writeLog("delete", removeList, logEventId);
		}
	}

	/**
	 * 获取系统最大日期
	 *
	 * @return 系统最大时间
	 */
	public static Date getMaxEffEndDate() {
		return HRDateTimeUtils.getSysMaxDate();
	}

	/**
	 * 统一去除多时间轴的生效日期和失效日期的时分秒
	 *
	 * @param dataList 多时间轴数据
	 */
	public static void removeDateHMS(final List<DynamicObject> dataList) {
		// Records are changed in place, so the caller's objects lose their time-of-day.
		dataList.forEach((data) -> {
			data.set("startdate", HRDateTimeUtils.truncateDate(data.getDate("startdate")));
			data.set("enddate", HRDateTimeUtils.truncateDate(data.getDate("enddate")));
		});
	}

	/**
	 * 通过加载元数据查询时间轴数据
	 *
	 * @param data 当前操作的时间轴单据
	 * @return 当前所查询的时间轴数据
	 */
	public static List<DynamicObject> getTimeLineDataList(DynamicObject  data, TimelineEntityConf entityConfig) {
		// The filter is built from this one record's logic-key values, so the result holds every
		// stored version of that record's timeline.
		final QFilter qFilter = getQueryTimelineQFilter(data, entityConfig.getLogicKey(), entityConfig.getLogicDelete());
		String entityNumber = data.getDataEntityType().getName();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		DynamicObject[] timeLineDataList = helper.loadDynamicObjectArray(new QFilter[] { qFilter });
		// Arrays.asList gives a fixed-size view: callers can replace elements but not add or
		// remove them.
		return Arrays.asList(timeLineDataList);
	}

	/**
	 * 判断时间轴实体是否存在数据
	 *
	 * @param data 当前操作的时间轴单据
	 * @param entityConfig 单据配置信息
	 *
	 * @return true 存在 false 不存在
	 */
	public static boolean isExistTimelineData(final DynamicObject data, TimelineEntityConf entityConfig) {
		QFilter qFilter = getQueryTimelineQFilter(data, entityConfig.getLogicKey(), entityConfig.getLogicDelete());
		String entityNumber = data.getDataEntityType().getName();

		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		return helper.isExists(qFilter);
	}

	/**
	 * 获取查询时间轴的过滤器，根据逻辑主键和是否逻辑删除构造过滤条件
	 *
	 * @param data 当前操作的时间轴单据
	 * @return 查询时间轴数据的过滤条件
	 */
	public static QFilter getQueryTimelineQFilter(final DynamicObject data, final Set<String> logicKeys, final boolean isLogicDelete) {
		// With no logic keys and logical delete off, the method returns null.
		QFilter qFilter = null;
		if (isLogicDelete) {
			qFilter = new QFilter("isdeleted", "=", false);
		}

		// Every key field is ANDed, so a stored record must match all logic-key values of the
		// given record.
		for (String logicKeyField : logicKeys) {
			Object val = getLogicKeyVal(data, logicKeyField);
			if (qFilter == null) {
				qFilter = new QFilter(logicKeyField, "=", val);
			}
			else {
				qFilter.and(new QFilter(logicKeyField, "=", val));
			}
		}

		return qFilter;
	}

	/**
	 * 获取查询时间轴的where条件，根据逻辑主键的字段别名和是否逻辑删除构造
	 *
	 * @param data 当前操作的时间轴单据
	 * @return 查询时间轴数据的where条件，无条件时返回null
	 */
	public static String getQueryTimelineWhereCondition(final DynamicObject data, final Set<String> logicKeys, final boolean isLogicDelete) {
		QFilter qFilter = null;
		if (isLogicDelete) {
			qFilter = new QFilter("isdeleted", "=", false);
		}

		for (String logicKeyField : logicKeys) {
			// Builds the same conditions as getQueryTimelineQFilter, but names each logic-key
			// condition by the property's alias instead of its key before rendering the filter as
			// text.
			IDataEntityProperty property = (IDataEntityProperty)data.getDataEntityType().getProperties().get(logicKeyField);
			String alias = property.getAlias();

			Object val = getLogicKeyVal(data, logicKeyField);
			if (qFilter == null) {
				qFilter = new QFilter(alias, "=", val);
			}
			else {
				qFilter.and(new QFilter(alias, "=", val));
			}
		}
		if (qFilter != null) {
			return qFilter.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * 加载时间轴数据并按逻辑主键构建数据分组
	 *
	 * @param entityNumber 时间轴元数据标识
	 * @param entityConfig 单据配置信息
	 * @param dataList 通过单据id加载的字段
	 * @return 时间轴数据分组
	 */
	public static List<TimelineDataGroup> buildTimeLineDataGroups(String entityNumber, TimelineEntityConf entityConfig,
																  List<DynamicObject> dataList) {

		// 按逻辑主键构建时间轴数据分组
		Map<String, TimelineDataGroup> timeLineDataGroupMap = getTimeLineDataGroupMap(entityConfig.getLogicKey(), dataList);
		// One "in" filter per logic-key field is gathered, so the query returns the cross product
		// of values. For example, groups (1,A) and (2,B) would also match a stored (1,B).
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);

		// 每个逻辑主键构造一个in过滤条件
		for (String logicKeyField : entityConfig.getLogicKey()) {
			List<Object> values = Lists.newArrayListWithExpectedSize(10);
			// 收集所有分组的逻辑主键值
			for (TimelineDataGroup timeLineDataGroup : timeLineDataGroupMap.values()) {
				// A group always holds at least one record by construction, and all its records
				// share the same key values, so the first one stands for the group.
				DynamicObject data = timeLineDataGroup.getDataList().get(0);
				Object logicKeyVal = getLogicKeyVal(data, logicKeyField);
				values.add(logicKeyVal);
			}

			QFilter qFilter = new QFilter(logicKeyField, "in", values);
			qFilters.add(qFilter);
		}

		// 拼接每个分组的逻辑主键值，用于过滤查询结果中逻辑主键组合不匹配的数据
		List<String> logicKeyValList = Lists.newArrayListWithExpectedSize(10);
		for (TimelineDataGroup timeLineDataGroup : timeLineDataGroupMap.values()) {
			DynamicObject data = timeLineDataGroup.getDataList().get(0);
			List<String> logicValList = Lists.newArrayListWithExpectedSize(entityConfig.getLogicKey().size());
			for (String logicKeyField : entityConfig.getLogicKey()) {
				logicValList.add(String.valueOf(getLogicKeyVal(data, logicKeyField)));
			}
			// The "|" join gives one string per exact key combination; the filter below uses it to
			// drop cross-product rows such as (1,B) from the example above.
			String logicValString = String.join("|", logicValList);
			logicKeyValList.add(logicValString);
		}

		if (entityConfig.getLogicDelete()) {
			qFilters.add(new QFilter("isdeleted", "=", false));
		}

		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		DynamicObject[] timeLineDataArr = helper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));

		// Compares with String.valueOf of getLogicKeyVal, the same form used to build
		// logicKeyValList, so a reference field is matched by its id.
		List<DynamicObject> timeLineDataList = Arrays.stream(timeLineDataArr).filter(data-> {
			List<String> logicValList = Lists.newArrayListWithExpectedSize(entityConfig.getLogicKey().size());
			for (String logicKeyField : entityConfig.getLogicKey()) {
				logicValList.add(String.valueOf(getLogicKeyVal(data, logicKeyField)));
			}
			String logicKeyValString = String.join("|", logicValList);
			return logicKeyValList.contains(logicKeyValString);
		}).collect(Collectors.toList());

		for (DynamicObject timeLineData : timeLineDataList) {
			// The key is rebuilt exactly as in getTimeLineDataGroupMap, each value prefixed by its
			// length, so each loaded record finds the group built from the incoming data.
			StringBuilder key = new StringBuilder();
			for (String logicKeyField : entityConfig.getLogicKey()) {
				appendKeyPart(key, getLogicKeyValToString(timeLineData, logicKeyField));
			}
			TimelineDataGroup timeLineDataGroup = timeLineDataGroupMap.get(key.toString());
			// 防止分组不存在导致的空指针
			if (timeLineDataGroup != null) {
				timeLineDataGroup.getTimeLineDys().add(timeLineData);
			}

		}

		// A group whose key matched no stored record is still returned, with no timeline records
		// added.
		return new ArrayList<>(timeLineDataGroupMap.values());
	}

	/**
	 * 按逻辑主键构造分组，不加载时间轴数据
	 * @param logicKeyFields 逻辑主键
	 * @param dataList 时间轴数据
	 * @return 构建的时间轴分组
	 */
	public static List<TimelineDataGroup> buildTimeLineDataGroupsNoTimeline(Set<String> logicKeyFields, List<DynamicObject> dataList) {
		// 按逻辑主键构建时间轴数据分组
		Map<String, TimelineDataGroup> timeLineDataGroupMap = getTimeLineDataGroupMap(logicKeyFields, dataList);
		return new ArrayList<>(timeLineDataGroupMap.values());
	}

	/**
	 * 按逻辑主键构建数据分组
	 *
	 * @param logicKeyFields 逻辑主键
	 * @param dataList 通过单据id加载的字段
	 * @return 以逻辑主键值拼接为键的时间轴数据分组
	 */
	private static Map<String, TimelineDataGroup> getTimeLineDataGroupMap(Set<String> logicKeyFields, List<DynamicObject> dataList) {
		// The group key is the concatenation of the logic-key strings in the set's iteration
		// order, each prefixed by its length and a colon. For example, a reference person with id
		// 100 and an org value "A" give "3:1001:A". The
		// same set is used for every record, so the order stays consistent.
		Map<String, TimelineDataGroup> timeLineDataGroupMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject data : dataList) {
			StringBuilder key = new StringBuilder();
			for (String logicKeyField : logicKeyFields) {
				appendKeyPart(key, getLogicKeyValToString(data, logicKeyField));
			}
			// getOrDefault builds a new group on a miss, and putIfAbsent then stores it. On a hit
			// the new object is discarded and the record joins the existing group.
			TimelineDataGroup dataGroup = timeLineDataGroupMap.getOrDefault(key.toString(), new TimelineDataGroup());
			dataGroup.getDataList().add(data);
			timeLineDataGroupMap.putIfAbsent(key.toString(), dataGroup);
		}
		return timeLineDataGroupMap;
	}

	private static void appendKeyPart(StringBuilder key, String part) {
		key.append(part == null ? -1 : part.length()).append(':').append(part);
	}

	/**
	 * A reference value is reduced to the id of the object it points to; any other value is read
	 * as a string.
	 */
	public static String getLogicKeyValToString(DynamicObject data, String logicKey) {
		Object val = data.get(logicKey);
		if (val instanceof DynamicObject) {
			return ((DynamicObject)val).getString("id");
		}
		else {
			return data.getString(logicKey);
		}
	}


	/**
	 * 值为BASE类型的时候，返回ID字段
	 *
	 * @param data      属性值
	 * @param logicKey  要取值的属性
	 * @return 属性值ID
	 */
	public static Object getLogicKeyVal(DynamicObject data, String logicKey) {
		// Gives the raw id rather than its string form, so query filters compare against the
		// stored type.
		Object val = data.get(logicKey);
		if (val instanceof DynamicObject) {
			return ((DynamicObject)val).get("id");
		}
		else {
			return val;
		}
	}


	/**
	 * 获取应用参数
	 */
	private static Map<String, Object> getHBSSAppParam() {
		// Loaded through the cached application-parameter service for the parameter root org
		// returned by ParameterOrgUtils.
		AppParam appParam = new AppParam("XYRL3+A8Z+Z", ParameterOrgUtils.getParamRootOrgId());
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}

	/**
	 * 获取默认的失效时间
	 *
	 * @return 2999-12-31 00:00:00
	 */
	private static Date getDefaultEndDate() {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so 11 is December. Calendar.set leaves the millisecond
		// field of the current instant untouched, and the result goes through truncateDate before
		// it is returned.
		calendar.set(2999, 11, 31, 0, 0, 0);
		return HRDateTimeUtils.truncateDate(calendar.getTime());
	}

	/**
	 * 非空数据去重
	 * 	时间轴列表中存在相同数据，以本地变量data为准，将data替换掉list中相同ID的数据
	 * @param data 当前需要添加或者更新的数据
	 * @param addList 时间轴列表
	 */
	public static void addListNoRepeat(DynamicObject data, List<DynamicObject> addList) {
		// Matching is by id only, and only for list entries with a non-zero id. Two unsaved
		// records with id 0 are therefore both kept, while a record with id 5 replaces the entry
		// already holding id 5, at the same position.
		boolean repeat = false;
		for (int i = 0; i < addList.size(); i++) {
			DynamicObject dy = addList.get(i);
			if(dy.getLong("id") != 0L && dy.getLong("id") == data.getLong("id")) {
				addList.set(i, data);
				repeat = true;
				break;
			}
		}
		if(!repeat) {
			addList.add(data);
		}
	}

	/**
	 * 遍历打印DynamicObject列表
	 */
	public static String timelineDynaObjectArrToString(List<DynamicObject> dynamicObjectList) {
		if (dynamicObjectList == null) {
			return "null";
		}
		return timelineDynaObjectArrToString(dynamicObjectList.toArray(new DynamicObject[0]));
	}

	/**
	 * 遍历打印DynamicObject数组
	 */
	public static String timelineDynaObjectArrToString(DynamicObject[] dynaArr) {
		if (dynaArr == null) {
			return "null";
		}

		// An empty array gives "[]"; otherwise the output looks like "[size:2,{...}, {...}]".
		int iMax = dynaArr.length - 1;
		if (iMax == -1)
			return "[]";

		StringBuilder b = new StringBuilder();
		b.append("[size:").append(dynaArr.length).append(',');
		// The loop has no exit condition; it returns once the last index has been written.
		for (int i = 0; ; i++) {
			b.append(timelineDynaObjectToString(dynaArr[i]));
			if (i == iMax)
				return b.append(']').toString();
			b.append(", ");
		}
	}

	/**
	 * 时间轴DynamicObject转string
	 */
	public static String timelineDynaObjectToString(DynamicObject dyna) {
		if (Objects.isNull(dyna)) {
			return "null";
		}
		try {
			StringBuilder sb = new StringBuilder();
			DataEntityPropertyCollection propColl = dyna.getDynamicObjectType().getProperties();
			// Only id, isdeleted when the type has it, iscurrentdata, and the non-null dates are
			// printed. Each field ends with a comma, for example "{id:1,iscurrentdata:true,}".
			sb.append("{").append("id:").append((Object) dyna.get("id")).append(",");
			if (propColl.containsKey("isdeleted")) {
				sb.append("isdeleted:").append((Object) dyna.get("isdeleted")).append(",");
			}
			sb.append("iscurrentdata:").append((Object) dyna.get("iscurrentdata")).append(",");
			Date startdate = dyna.getDate("startdate");
			if (!Objects.isNull(startdate)) {
				sb.append("startdate:").append(HRDateTimeUtils.formatDate(startdate)).append(",");
			}
			Date enddate = dyna.getDate("enddate");
			if (!Objects.isNull(enddate)) {
				sb.append("enddate:").append(HRDateTimeUtils.formatDate(enddate)).append(",");
			}
			sb.append("}");
			return sb.toString();
		} catch (Exception ex) {
			LOGGER.error("hisDynaObjectToString error.", ex);
			return "unknown_dyna";
		}
	}

}
