/*
 * Carries, for one mirror control's writeback, the source rows and a map from source id to the
 * index of the target row they belong to. The constructors and setters replace null with empty
 * collections, so the getters never return null. The no-argument form is what buildWritebackData
 * returns for an empty target list.
 */
package kd.hr.hbp.business.service.mirror;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 镜像字段回写数据传输对象
 * <p>
 * 用于在镜像字段回写流程中传递源实体数据和数据映射关系。
 * 包含以下内容：
 * <ul>
 *   <li>源实体数据列表</li>
 *   <li>源ID到目标索引的映射：用于快速定位源数据对应的目标行</li>
 * </ul>
 * </p>
 * <p>
 * 传入 null 时字段会被置为空集合，保证取值不为 null。
 * </p>
 */
public class MirrorWritebackData {

    /**
     * 源实体数据列表
     * <p>
     * 用于提取镜像字段的值并回写到目标实体。
     * </p>
     */
    private List<DynamicObject> sourceDataList;

    /**
     * 源数据ID到目标索引的映射
     * <p>
     * Key: 源数据ID
     * Value: 目标数据列表的索引（在 targetDataList 中的位置）
     * 用于在回写过程中快速定位源数据对应的目标行。
     * </p>
     */
    private Map<Object, Integer> sourceIdToTargetIndexMap;

    /**
     * 构造空的回写数据
     */
    public MirrorWritebackData() {
        // Collections.emptyList and emptyMap are immutable, so adding to them throws
        // UnsupportedOperationException; callers replace them through the setters instead.
        this.sourceDataList = Collections.emptyList();
        this.sourceIdToTargetIndexMap = Collections.emptyMap();
    }

    /**
     * 构造方法
     *
     * @param sourceDataList       源实体数据列表
     * @param sourceIdToTargetIndexMap 源数据ID到目标索引的映射
     */
    public MirrorWritebackData(List<DynamicObject> sourceDataList,
                               Map<Object, Integer> sourceIdToTargetIndexMap) {
        // Non-null arguments are stored by reference, so later changes the caller makes to them
        // show through the getters.
        this.sourceDataList = sourceDataList != null ? sourceDataList : Collections.emptyList();
        this.sourceIdToTargetIndexMap = sourceIdToTargetIndexMap != null ? sourceIdToTargetIndexMap : Collections.emptyMap();
    }

    /**
     * 获取源实体数据列表
     *
     * @return List<DynamicObject> 源实体数据列表
     */
    public List<DynamicObject> getSourceDataList() {
        return sourceDataList;
    }

    /**
     * 设置源实体数据列表
     *
     * @param sourceDataList 源实体数据列表
     */
    public void setSourceDataList(List<DynamicObject> sourceDataList) {
        this.sourceDataList = sourceDataList != null ? sourceDataList : Collections.emptyList();
    }

    /**
     * 获取源数据ID到目标索引的映射
     *
     * @return Map<Object, Integer> 源数据ID到目标索引的映射
     */
    public Map<Object, Integer> getSourceIdToTargetIndexMap() {
        // Each value is a position in the target list given to buildWritebackData; for example, an
        // entry 1001 → 0 sends the source row with id 1001 to targetDataList.get(0).
        return sourceIdToTargetIndexMap;
    }

    /**
     * 设置源数据ID到目标索引的映射
     *
     * @param sourceIdToTargetIndexMap 源数据ID到目标索引的映射
     */
    public void setSourceIdToTargetIndexMap(Map<Object, Integer> sourceIdToTargetIndexMap) {
        this.sourceIdToTargetIndexMap = sourceIdToTargetIndexMap != null ? sourceIdToTargetIndexMap : Collections.emptyMap();
    }
}
