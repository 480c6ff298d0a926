/*
 * Checks that a history-model entry's fields include one that links to the entry row, and throws a
 * localized business exception naming the entry when none does.
 */
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 历史模型分录工具
 */
public class HRHisEntryObjectUtils {

    /**
     * 校验历史模型分录的字段：分录须有关联分录行的字段（entryboid，或以entryboid开头、含_entryboid的字段）
     *
     * @param properties 分录的字段
     */
    public static void validateEntryForProp(List<IDataEntityProperty> properties) {
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // The first name that starts with entryboid or contains _entryboid ends the check. For
            // example, both entryboid_x and ref_entryboid pass.
            if (name.startsWith("entryboid") || name.contains("_entryboid")) {
                return;
            }
        }
        // The entry name comes from the first field's parent. An empty list or a parentless field
        // gives an empty name, so an empty list always throws.
        String entryName = properties.isEmpty() || properties.get(0).getParent() == null ? "" : properties.get(0).getParent().getName();
        throw new KDBizException(String.format(ResManager.loadKDString("分录“%s”缺少字段“entryboid”。",
                "HRHisEntryObjectUtils_1", "hrmp-hbp-common"), entryName));
    }
}
