/*
 * Converts function parameter entry rows, loaded as DynamicObjects, into ParamItem objects for the
 * formula engine.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 公式数据辅助类
 */
public class FormulaDataServiceHelper {

    /**
     * 把函数的参数分录行（paramname 参数名、paramdatatype 数据类型名、paramentity 基础资料实体编码）
     * 按行序转成参数；null 分录得到空列表
     *
     * @param paramEntry 参数分录
     * @return 参数
     */
    public static List<ParamItem> getParamItems(DynamicObjectCollection paramEntry) {
        // The capacity matches the row count, or 0 when the entry is null.
        List<ParamItem> paramItems = new ArrayList<>(paramEntry == null ? 0 : paramEntry.size());
        if (paramEntry == null) {
            return paramItems;
        }
        for (DynamicObject row : paramEntry) {
            ParamItem paramItem = new ParamItem(row.getString("paramname"),
                    DataTypeEnum.getDataType(row.getString("paramdatatype")));
            // paramentity is read only when the row's type declares that property. Rows without it
            // still convert, and their entityNumber stays null.
            if (row.containsProperty("paramentity")) {
                paramItem.setEntityNumber(row.getString("paramentity"));
            }
            paramItems.add(paramItem);
        }
        return paramItems;
    }
}
