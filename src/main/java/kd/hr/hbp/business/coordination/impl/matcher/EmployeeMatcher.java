/*
 * Picks an employee history version valid at the change's effect time. The query excludes rows
 * whose iscurrentversion equals "1" and also loads oldempnumber. doMatch additionally rejects the
 * row whose boid equals the change record's employee id.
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

public class EmployeeMatcher extends HistoryMather {

	public static EmployeeMatcher INSTANCE = new EmployeeMatcher();

	public static EmployeeMatcher getInstance() {
		return INSTANCE;
	}

	@Override
	protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
		super.prepareFilters(filterList, params, metaInfo, props, context);

		props.add("oldempnumber");
		filterList.add(new QFilter("iscurrentversion", "!=", "1"));
	}

	@Override
	protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
		// boid 与 employee.id 相等的为生效版
		if (object.getLong("boid") == chgRecord.getLong("employee.id")) {
			return false;
		}
		return super.doMatch(object, effectTime, chgRecord);
	}
}
