/*
 * Collects which records were copied from which source record and which records need their
 * attachments cleared. buildCopyDataIdMap accumulates copy ids per source id, while the clear list
 * is filled through its getter or replaced by its setter. Both collections start empty.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 历史模型数据与附件的关联信息：源数据id到其复制出的数据id，以及需清除附件的数据id
 */
public class HisModelAttachRelationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 源数据id -> 由其复制出的数据id */
    private Map<Long, Set<Long>> copyDataIdMap = new HashMap<>();

    /** 需要清除附件的数据id */
    private List<Long> clearAttachmentDataIds = new ArrayList<>();

    /**
     * 记录源数据复制出的数据id，附件将从源数据复制到这些数据上
     */
    public void buildCopyDataIdMap(long originDataId, Long[] copyDataIds) {
        // Creates the set the first time a source id is seen, so repeated calls for the same
        // source merge into one set; LinkedHashSet keeps insertion order and drops duplicates,
        // e.g. calls with [11, 12] then [12, 13] for source 10 leave {11, 12, 13}.
        Set<Long> copyIds = copyDataIdMap.computeIfAbsent(originDataId, key -> new LinkedHashSet<>());
        // A null array throws NullPointerException from Collections.addAll.
        Collections.addAll(copyIds, copyDataIds);
    }

    public Map<Long, Set<Long>> getCopyDataIdMap() {
        return copyDataIdMap;
    }

    public void setCopyDataIdMap(Map<Long, Set<Long>> copyDataIdMap) {
        this.copyDataIdMap = copyDataIdMap;
    }

    public List<Long> getClearAttachmentDataIds() {
        return clearAttachmentDataIds;
    }

    public void setClearAttachmentDataIds(List<Long> clearAttachmentDataIds) {
        this.clearAttachmentDataIds = clearAttachmentDataIds;
    }
}
