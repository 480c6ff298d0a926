/*
 * Holds one row of migrated data as a list of FieldBeans, along with the row's key, position,
 * parent key, structure path and a validation outcome. A row starts out valid with no message, and
 * callers set success and message when a check fails.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 行数据Bean
 */
public class RowDataBean implements Serializable {

    private static final long serialVersionUID = 6693094916580103902L;

    /**
     * Starts empty rather than null, so callers can add fields at once; setFieldBeanList replaces
     * the list reference itself.
     */
    private List<FieldBean> fieldBeanList = new ArrayList<>(10);
    /**
     * 行唯一标识
     */
    private Object rowPkId;
    private Long boId;
    /**
     * 实体行下标
     */
    private Integer index;
    /**
     * 多层级分录结构数据行路径
     */
    String structLongId;
    /**
     * 实体行主键
     */
    private Object parentId;
    /**
     * 校验是否成功
     */
    private boolean success = true;
    /**
     * 提示信息
     */
    private String message;

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }

    public void setFieldBeanList(List<FieldBean> fieldBeanList) {
        this.fieldBeanList = fieldBeanList;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getStructLongId() {
        return structLongId;
    }

    /**
     * TransferFieldErrPromptBo splits this on "!". Exactly three segments together with a
     * four-segment field path selects the sub-entry message.
     */
    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }

    public Object getParentId() {
        return parentId;
    }

    /**
     * When an error prompt is built, a null parent together with a two-segment field path marks a
     * top-level entity row. A non-null parent marks an entry or sub-entry row.
     */
    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
