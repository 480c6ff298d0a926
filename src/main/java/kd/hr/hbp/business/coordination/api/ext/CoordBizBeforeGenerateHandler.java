/*
 * Hook run on change records before to-do items are generated, returning new-record-id to
 * original-record mappings; isReplaceStd defaults to false, so the standard step still runs unless
 * overridden.
 */
package kd.hr.hbp.business.coordination.api.ext;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待办生成前处理扩展点
 *
 */
public interface CoordBizBeforeGenerateHandler {

    /**
     * 处理变更记录，并返回新变更记录BOID和变更记录的映射，key为新变更记录，value为原始变更记录
     *
     * @param chgRecords 变更记录
     */
    Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords);

    /**
     * 是否替换原来的实现,返回true则替换原代码，不会在执行原代码, 默认不替换
     */
    default boolean isReplaceStd() {
        return false;
    }

    class Default implements CoordBizBeforeGenerateHandler {

        public static final Default DEFAULT = new Default();

        @Override
        public Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords) {
            // No-op default that returns an empty, mutable map sized for a few entries.
            return Maps.newHashMapWithExpectedSize(4);
        }

    }

}
