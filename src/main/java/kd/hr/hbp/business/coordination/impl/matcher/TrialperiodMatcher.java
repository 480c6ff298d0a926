/*
 * Uses the start/end period check and, when a stage reference exists on the entity, limits loading
 * to the stages held by each parameter's assignment relation record.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

public class TrialperiodMatcher extends TimelineMather {

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		super.prepareFilters(filterList, params, metaInfo, props, context);

		addEmpStageQFilter(filterList, params, metaInfo, props);
	}
}
