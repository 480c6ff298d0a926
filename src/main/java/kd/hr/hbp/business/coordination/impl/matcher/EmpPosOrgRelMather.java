/*
 * Timeline matcher for the primary assignment relation. Besides the start and end window filters,
 * it loads only primary rows. Its metadata is reported as model type "2" and not single.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.api.AssignmentAttachMatcher;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

public class EmpPosOrgRelMather extends TimelineMather implements AssignmentAttachMatcher {

	private static final EmpPosOrgRelMather INSTANCE = new EmpPosOrgRelMather();

	public static EmpPosOrgRelMather getInstance() {
		return INSTANCE;
	}

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo,
			Set<String> props, CoordContext context) {
		// The window filters and the startdate/enddate fields come first, and the primary flag is
		// then added to the same filter list.
		super.prepareFilters(filterList, params, metaInfo, props, context);

		// 非辅助
		filterList.add(new QFilter("isprimary", "=", true));
	}

	@Override
	public EntityMetaInfo metaInfo(String entityNumber) {
		EntityMetaInfo metaInfo = AssignmentAttachMatcher.super.metaInfo(entityNumber);
		metaInfo.setModelType("2");
		metaInfo.setSingle(false);
		return metaInfo;
	}
}
