/*
 * Orders coordination bills for processing by four keys in turn: effective time, submission
 * sequence, original bill id, then workflow type. Each key is read from the bill's DynamicObject.
 * A key decides the order only when the two bills differ on it; otherwise the next key is tried.
 * Two bills equal on all four keys compare as 0.
 */
package kd.hr.hbp.business.coordination.model;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 集合协调：单据排序器：先按生效时间（早的优先）;时间一样再按单据提交序号（升序）;再按原单据（无原单据优先）;最后按工作流类别（降序）
 */
public class VerifBillComparator implements Comparator<DynamicObject> {
    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        //时间节点数据
        Date date1 = o1.getDate("coordruleparam.effecttime_z");
        Date date2 = o2.getDate("coordruleparam.effecttime_z");
        // A null date sorts before any date, and when both dates are null this key is skipped. For
        // example, null against any date returns -1.
        if (date1 != null || date2 != null) {
            if (date1 == null) {
                return -1;
            }
            if (date2 == null) {
                return 1;
            }
            int compare = date1.compareTo(date2);
            if (compare != 0) {
                return compare;
            }
        }

        //第二优先级的单据提交序号
        String seq1 = o1.getString("coordruleparam.eventseq_z");
        String seq2 = o2.getString("coordruleparam.eventseq_z");
        // Sequences compare as strings, so "10" sorts before "9". An empty sequence sorts before a
        // non-empty one.
        if (!StringUtils.isEmpty(seq1) || !StringUtils.isEmpty(seq2)) {
            if (StringUtils.isEmpty(seq1)) {
                return -1;
            }
            if (StringUtils.isEmpty(seq2)) {
                return 1;
            }
            int compare = seq1.compareTo(seq2);
            if (compare != 0) {
                return compare;
            }
        }

        //第三优先级的原单据
        long revokedBillId1 = o1.getLong("revokedbillid");
        long revokedBillId2 = o2.getLong("revokedbillid");
        // An id of 0 means there is no original bill, and that bill sorts first. Otherwise the
        // smaller id comes first.
        if (revokedBillId1 != revokedBillId2) {
            if (revokedBillId1 == 0L) {
                return -1;
            }
            if (revokedBillId2 == 0L) {
                return 1;
            }
            return revokedBillId1 > revokedBillId2 ? 1 : -1;
        }

        // 第四优先级的工作流类别
        String flowType1 = o1.getString("coordruleparam.flowtype_y");
        String flowType2 = o2.getString("coordruleparam.flowtype_y");
        if (StringUtils.isEmpty(flowType1) && StringUtils.isEmpty(flowType2)) {
            return 0;
        } else if (StringUtils.isEmpty(flowType1)) {
            return -1;
        } else if (StringUtils.isEmpty(flowType2)) {
            return 1;
        } else {
            //工作流类别降序
            return flowType2.compareTo(flowType1);
        }
    }
}
