/*
 * Serializable query parameter naming one entity plus the attachment panel keys and data ids whose
 * attachments are wanted; both sets start null and are stored as given by their setters.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.Set;

/**
 * 历史模型附件查询参数
 */
public class HisAttachParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 附件面板标识 */
    private Set<String> attachKeys;

    /** 数据id */
    private Set<Long> ids;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<String> getAttachKeys() {
        return attachKeys;
    }

    public void setAttachKeys(Set<String> attachKeys) {
        this.attachKeys = attachKeys;
    }

    /**
     * Null unless set; no default set is created.
     */
    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }
}
