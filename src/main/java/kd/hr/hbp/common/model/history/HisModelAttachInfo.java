/*
 * Serializable bean describing the attachments of one data record: the record id, the attachment
 * panel key, the bound entity number, the attachment list as string-keyed maps, and a remove flag.
 * All fields start null and are plain accessors with no checks.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 历史模型附件信息：数据id、附件面板标识、绑定实体与附件列表；remove为true表示清除该数据的附件
 */
public class HisModelAttachInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String attachKey;

    private String bindEntityNumber;

    private List<Map<String, Object>> attachments;

    /**
     * Boxed, so it has three states: null when never set, TRUE or FALSE; unboxing a null value
     * into a boolean throws NullPointerException.
     */
    private Boolean remove;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public String getBindEntityNumber() {
        return bindEntityNumber;
    }

    public void setBindEntityNumber(String bindEntityNumber) {
        this.bindEntityNumber = bindEntityNumber;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    public Boolean getRemove() {
        return remove;
    }

    public void setRemove(Boolean remove) {
        this.remove = remove;
    }
}
