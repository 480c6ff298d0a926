/*
 * Groups the field error prompts that belong to one row, keyed by the row's identifier or path.
 * The prompt list starts empty, so TransferFieldErrPromptBo entries can be appended straight away.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * TransferErrPromptRowBean
 * 功能：数据迁移字段错误信息提示行Bo
 */
public class TransferErrPromptRowBean implements Serializable {

    private static final long serialVersionUID = 2460372284116025734L;
    /**
     * 行唯一标识 路径
     */
    private Object rowPkId;

    /**
     * 字段错误信息提示列表 fieldErrPromptBeanList
     */
    private List<TransferFieldErrPromptBo> fieldErrPromptBeanList = new ArrayList<>(10);

    public TransferErrPromptRowBean() {
    }

    public TransferErrPromptRowBean(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    /**
     * Returns the held list itself, so adding to it changes this row's prompts. The setter swaps
     * in a different list.
     */
    public List<TransferFieldErrPromptBo> getFieldErrPromptBeanList() {
        return fieldErrPromptBeanList;
    }

    public void setFieldErrPromptBeanList(List<TransferFieldErrPromptBo> fieldErrPromptBeanList) {
        this.fieldErrPromptBeanList = fieldErrPromptBeanList;
    }


}
