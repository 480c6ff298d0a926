package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 工作台字段类型（hrobs_wbfieldtype）：编码、名称以及可作分组、统计、参数、全局筛选的标记
 */
public class WbFieldType {
    private Long id;
    private String number;
    private ILocaleString name;
    private boolean groupType;
    private boolean statisticType;
    private boolean paramType;
    private boolean globalFilterType;

    /**
     * 由字段类型数据包转换
     */
    public static WbFieldType dynTransfer(DynamicObject dyn) {
        WbFieldType type = new WbFieldType();
        type.id = dyn.getLong("id");
        type.number = dyn.getString("number");
        type.name = dyn.getLocaleString("name");
        type.groupType = "1".equals(dyn.getString("grouptype"));
        type.statisticType = "1".equals(dyn.getString("statistictype"));
        type.paramType = "1".equals(dyn.getString("paramtype"));
        type.globalFilterType = "1".equals(dyn.getString("globalfiltertype"));
        return type;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public boolean isGroupType() {
        return groupType;
    }

    public boolean isStatisticType() {
        return statisticType;
    }

    public boolean isParamType() {
        return paramType;
    }

    public boolean isGlobalFilterType() {
        return globalFilterType;
    }
}
