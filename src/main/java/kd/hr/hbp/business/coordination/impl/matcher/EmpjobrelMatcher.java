/*
 * Matches rows by start and end date. When the entity has a stage field, the query is also limited
 * to the employee stages carried by each parameter's assignment relation record.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

public class EmpjobrelMatcher extends TimelineMather {

    @Override
    protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
        super.prepareFilters(filterList, params, metaInfo, props, context);

        addEmpStageQFilter(filterList, params, metaInfo, props);
    }
}
