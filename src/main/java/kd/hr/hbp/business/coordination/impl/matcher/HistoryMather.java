/*
 * Matches versioned data by its bsed/bsled range. Only rows with status "C" and a datastatus
 * outside the two excluded codes are loaded, narrowed to ranges that overlap the context's
 * minimum-to-maximum effective window. A row fits when it is not the current version and its range
 * contains the effect time.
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
 * 根据生成版与历史还原 不区分数据范围
 */
public class HistoryMather extends BaseMatcher {

    @Override
    protected void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context) {
        props.add("boid");
        props.add("bsed");
        props.add("bsled");
        props.add("iscurrentversion");

        // Either bound may be null, and that side of the window is then left unfiltered.
        Date maxEffectiveDate = context.getMaxEffectiveDate();
        Date minEffectiveDate = context.getMinEffectiveDate();

        // 不是无效数据
        filterList.add(new QFilter("datastatus", "not in", new String[] {"-3", "-1"}));
        // 生效数据，历史数据
        filterList.add(new QFilter("status", "=", "C"));
        // 结束时间 >= 联动时区最小生效日期
        if (minEffectiveDate != null) {
            // Rows with a null bsled are kept as open-ended versions.
            filterList.add(new QFilter("bsled", ">=", minEffectiveDate).or(new QFilter("bsled", "is null", null)));
        }
        // 生效日期 <= 联动时区最大生效日期
        if (maxEffectiveDate != null) {
            filterList.add(new QFilter("bsed", "<=", maxEffectiveDate));
        }
    }

    @Override
    protected boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord) {
        // 排除生效版本及无版本字段的数据
        if (!object.getDataEntityType().getProperties().containsKey("iscurrentversion") ||
                object.getBoolean("iscurrentversion")) {
            return false;
        }
        // 生效日期
        if (object.get("bsed") != null) {
            Date startDate = object.getDate("bsed");
            Date endDate = object.getDate("bsled");
            // Both ends are inclusive and a null end means open. Example: bsed on day 1 and bsled
            // on day 10 match an effect time on day 10, but not on day 11.
            boolean endDateMatch = endDate == null || !endDate.before(effectTime);
            return !startDate.after(effectTime) && endDateMatch;
        }
        // Rows without bsed never match.
        return false;
    }
}
