/*
 * Matches rows by startdate and enddate. The query keeps rows whose period overlaps the context's
 * minimum-to-maximum effective window. A row fits when its period contains the change's effect
 * time, with both ends inclusive and a null end meaning open.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

/**
 * 根据生成版与周期字段且不区分数据范围
 */
public class TimelineMather extends BaseMatcher {

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		props.add("startdate");
		props.add("enddate");

		// Either bound may be null, and that side of the window is then not filtered.
		Date maxEffectiveDate = context.getMaxEffectiveDate();
		Date minEffectiveDate = context.getMinEffectiveDate();

		// 结束时间 >= 联动时区最小生效日期
		if (minEffectiveDate != null) {
			// Rows with a null enddate are kept as open-ended periods.
			filterList.add(new QFilter("enddate", ">=", minEffectiveDate).or(new QFilter("enddate", "is null", null)));
		}
		// 生效日期 <= 联动时区最大生效日期
		if (maxEffectiveDate != null) {
			filterList.add(new QFilter("startdate", "<=", maxEffectiveDate));
		}
	}

	@Override
	protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
		// 生效日期
		if (object.get("startdate") != null) {
			Date startDate = object.getDate("startdate");
			Date endDate = object.getDate("enddate");
			// Example: start on day 1 and end on day 10 match an effect time on day 10, but not on
			// day 11 or day 0.
			boolean endDateMatch = endDate == null || !endDate.before(effectTime);
			return !startDate.after(effectTime) && endDateMatch;
		}
		// A row without startdate never matches.
		return false;
	}
}
