/*
 * Selects the contract row in force at the change's effect time. The query is limited to one
 * contract type id and to the employee stages found on the assignment records, and the metadata is
 * reported with model type "2".
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.api.AssignmentAttachMatcher;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

public class ContractInfoMatcher extends TimelineMather implements AssignmentAttachMatcher {

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		// contracttype is loaded so doMatch can read contracttype.id on each row.
		props.add("contracttype");

		super.prepareFilters(filterList, params, metaInfo, props, context);

		// 劳动合同
		filterList.add(new QFilter("contracttype.id", "=", 1406559486235128832L));
		// Runs after the window filters, so the stage field is added to the same props set.
		addEmpStageQFilter(filterList, params, metaInfo, props);
	}

	@Override
	protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
		boolean match = super.doMatch(object, effectTime, chgRecord);
		// The timeline check runs first. The type id is then compared with the same literal used
		// in the query filter, so both must change together.
		if (match) {
			// 劳动合同
			return object.getLong("contracttype.id") == 1406559486235128832L;
		}
		return false;
	}

	@Override
	public EntityMetaInfo metaInfo(String entityNumber) {
		EntityMetaInfo contractInfoMeta = AssignmentAttachMatcher.super.metaInfo(entityNumber);
		// Model type "2" is the value BaseMatcher.matcher turns into the "matcher_2" lookup.
		contractInfoMeta.setModelType("2");
		return contractInfoMeta;
	}
}
