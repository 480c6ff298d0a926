/*
 * Chooses the education record flagged as highest degree and ignores dates. The query loads only
 * flagged rows, and doMatch accepts any flagged row, so the first in load order wins.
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

public class PerEduExpMatcher extends CommonMather {

    @Override
    protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
        props.add("ishighestdegree");

        // 最高学历
        filterList.add(new QFilter("ishighestdegree", "=", true));
    }

    @Override
    protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
        // The flag is checked because match calls doMatch only when two or more rows share a
        // person.
        return object.getBoolean("ishighestdegree");
    }
}
