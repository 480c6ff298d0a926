/*
 * Holds the id, code and localized name of a workbench field type; the fields are private with no
 * setters, so only dynTransfer fills them.
 */
package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 工作台字段类型（hrobs_wbfieldtype）：编码与名称
 */
public class WbFieldType {
    private Long id;
    private String number;
    private ILocaleString name;

    /**
     * 由字段类型数据包转换
     */
    public static WbFieldType dynTransfer(DynamicObject dyn) {
        WbFieldType type = new WbFieldType();
        // Reads the properties named id, number and name from the given package; a null dyn throws
        // NullPointerException at this line.
        type.id = dyn.getLong("id");
        type.number = dyn.getString("number");
        type.name = dyn.getLocaleString("name");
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
}
