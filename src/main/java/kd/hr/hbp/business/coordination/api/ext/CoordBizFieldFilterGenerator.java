/*
 * Hook that builds query filters for a field from its entity.property key, effective organization
 * and control strategy; isReplaceStd decides per call whether the generated filters replace the
 * standard logic.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 字段过滤器生成器
 *
 */
public interface CoordBizFieldFilterGenerator {

    /**
     * 生成字段的过滤条件, 参数含义为 实体.属性, 生效组织, 归属模式
     */
    List<QFilter> generateFilters(String fullFiledKey, Long orgId, String ctrlStrategy);

    /**
     * 是否替换原来的实现,返回true则替换原代码，不会在执行原代码
     */
    default boolean isReplaceStd(String fullFiledKey, Long orgId, String ctrlStrategy) {
        return false;
    }

    /**
     * 默认实现
     */
    class Default implements CoordBizFieldFilterGenerator {

        public static final Default DEFAULT = new Default();

        @Override
        public List<QFilter> generateFilters(String fullFiledKey, Long orgId, String ctrlStrategy) {
            // The default generates no filters and returns null, not an empty list.
            return null;
        }
    }

}
