/*
 * Serializable bean that ties one data id and entity number to an attachment panel key and the
 * attachments under that panel, each held as a string-keyed map; all four fields start null and
 * pass through plain getters and setters with no checks and no copying.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 时间轴数据的附件：数据id、实体编码、附件面板标识与附件列表
 */
public class HisAttachmentBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String entityNumber;

    private String attachKey;

    /**
     * Stored by reference, so a caller that changes the list after setting it changes what this
     * bean returns.
     */
    private List<Map<String, Object>> attachments;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }
}
