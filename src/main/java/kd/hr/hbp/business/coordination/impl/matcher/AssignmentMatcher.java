/*
 * Picks the primary assignment in force when a change takes effect. The query loads only primary
 * rows and adds startdate and enddate to the fields. When several rows share a key, the first row
 * that started on or before the effect time and has not ended before it wins.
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

public class AssignmentMatcher extends CommonMather {

	/**
	 * One shared instance serves every caller, since the class holds no fields.
	 */
	private static final AssignmentMatcher INSTANCE = new AssignmentMatcher();

	public static AssignmentMatcher getInstance() {
		return INSTANCE;
	}

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		// 匹配基本联动，主任职数据
		filterList.add(new QFilter("isprimary", "=", true));

		// 添加匹配的数据字段
		props.add("startdate");
		props.add("enddate");
	}

	@Override
	protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
		Date startDate = object.getDate("startdate");
		Date endDate = object.getDate("enddate");
		// A start or end equal to the effect time counts, and a null end means open. A row with
		// no startdate never matches.
		return startDate != null && !startDate.after(effectTime) && (endDate == null || !endDate.before(effectTime));
	}
}
