/*
 * Base for matchers that need no extra filters and accept every loaded row, so the first row in
 * load order wins for each main key.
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
 * 默认使用第一个命中的数据即可
 */
public class CommonMather extends BaseMatcher {

	/**
	 * Adds nothing. Subclasses that override it without calling super lose nothing.
	 */
	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		// nothing
	}

	@Override
	protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
		return true;
	}
}
