/*
 * Period matching by startdate and enddate around the effect time, plus a stage filter built from
 * the parameters' assignment relation records whenever the entity defines a stage reference.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

public class TerminationInfoMatcher  extends TimelineMather {

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		super.prepareFilters(filterList, params, metaInfo, props, context);
		addEmpStageQFilter(filterList, params, metaInfo, props);
	}
}
