/*
 * Hook for selecting existing business objects that should get to-do items: decorateFilters
 * adjusts the query conditions, and match narrows the objects the query returned.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 旧信息匹配器扩展点
 *
 */
public interface CoordBizOldMatcher {

    /**
     * 将新对象匹配上的旧对象生成待办 (默认所有状态)
     *
     * @param bizObjects 查询出来的业务对象
     * @param verifBill  核对单
     */
    default List<DynamicObject> match(DynamicObject[] bizObjects, DynamicObject verifBill) {
        // By default every fetched object is kept, in input order, in a new list.
        return Lists.newArrayList(bizObjects);
    }

    /**
     * 对旧对象的查询条件进行修饰
     */
    default void decorateFilters(List<QFilter> filters, DynamicObject verifBill, String entityNumber) {
    }

    /**
     * 一些公共过滤条件处理
     */
    default void decorateFilters(List<QFilter> filters, DynamicObject verifBill){
        // Takes the entity number from the verification bill's coordbizobject.number field and
        // delegates to the three-argument overload, which does nothing by default.
        decorateFilters(filters,verifBill,verifBill.getString("coordbizobject.number"));
    }
    /**
     * 对旧对象的查询条件进行修饰，附带查询属性
     */
    default void decorateFilters(List<QFilter> filters, DynamicObject verifBill, String entityNumber, Set<String> props) {
    }

    /**
     * 默认实现
     */
    class Default implements CoordBizOldMatcher {

        public static final CoordBizOldMatcher DEFAULT = new Default();
    }
}
