/*
 * Return payload for revisions that adds a success list to the common fields; unlike the inherited
 * failure list, it starts null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型修订返回数据，另含修订成功的数据
 */
public class HisReviseReturnData extends HisBaseReturnData {

    private static final long serialVersionUID = 1L;

    private List<DynamicObject> successDataList;

    public List<DynamicObject> getSuccessDataList() {
        return successDataList;
    }

    public void setSuccessDataList(List<DynamicObject> successDataList) {
        this.successDataList = successDataList;
    }
}
