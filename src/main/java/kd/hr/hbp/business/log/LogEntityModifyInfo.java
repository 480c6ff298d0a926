/*
 * Holds one entity's modification record as an insertion-ordered map, so it serializes as a JSON
 * object. The keys "pk", "title" and "op" hold the key id, caption and operation flag. Any other
 * key maps a field name to either a LogFieldModifyInfo or a LinkedList of child records for entry
 * rows. addField and addChild fill these entries and set back-links (entity, parent, field name),
 * which are kept out of JSON through @JsonIgnore. isEmpty counts only field and child entries.
 */
package kd.hr.hbp.business.log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;

/**
 * 对应模型中的JsonObject [ {"op":"null", "pk": "ID","title":"单据ID", }]
 */
public class LogEntityModifyInfo extends LinkedHashMap<String, Object> implements Serializable, TimelineLogConstants {
    private static final long serialVersionUID = 988951885847693289L;

    /**
     * Set by addChild. It is excluded from JSON, so serializing a tree does not follow the
     * child-to-parent link back.
     */
    @JsonIgnore
    private LogEntityModifyInfo parent;
    @JsonIgnore
    private String fieldName;
    @JsonIgnore
    private Long boId;

    /**
     * Kept as a plain field outside the map, unlike pk, title and op.
     */
    private String operationKey;

    public LogEntityModifyInfo() {

    }

    public LogEntityModifyInfo(String keyID, String caption) {
        put("pk", keyID);
        put("title", caption);
    }

    public String getKeyID() {
        return (String) get("pk");
    }

    public void setKeyID(String keyID) {
        put("pk", keyID);
    }

    public String getCaption() {
        return (String) get("title");
    }

    public void setCaption(String caption) {
        put("title", caption);
    }

    public String getFlag() {
        return (String) get("op");
    }

    public void setFlag(String flag) {
        put("op", flag);
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(final String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * 获取字段修改信息列表
     *
     * @return 字段修改信息列表
     */
    @JsonIgnore
    public List<LogFieldModifyInfo> getFields() {
        // Returns only the field-change values, in insertion order. The header keys and child
        // lists are skipped.
        return values().stream().filter(o -> o instanceof LogFieldModifyInfo).map(o -> (LogFieldModifyInfo) o).collect(Collectors.toList());
    }

    /**
     * Links the field info back to this record. An existing entry with the same name is replaced,
     * including "pk", "title" or "op" if those names are used.
     */
    public void addField(String fieldName, LogFieldModifyInfo info) {
        info.setEntity(this);
        info.setFieldName(fieldName);
        put(fieldName, info);
    }

    public void addChild(String fieldName, LogEntityModifyInfo child) {
        // The key must be unused or already hold a LinkedList. A LogFieldModifyInfo stored under
        // the same name makes this cast throw ClassCastException.
        LinkedList<LogEntityModifyInfo> entityModifyInfos = (LinkedList<LogEntityModifyInfo>) get(fieldName);
        if (entityModifyInfos == null) {
            entityModifyInfos = new LinkedList<>();
            put(fieldName, entityModifyInfos);
        }
        entityModifyInfos.add(child);
        child.setFieldName(fieldName);
        child.setParent(this);
    }

    @JsonIgnore
    public LogEntityModifyInfo getParent() {
        return parent;
    }

    @JsonIgnore
    public void setParent(LogEntityModifyInfo parent) {
        this.parent = parent;
    }

    @JsonIgnore
    public String getFieldName() {
        return fieldName;
    }

    @JsonIgnore
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @JsonIgnore
    public Long getBoId() {
        return boId;
    }

    @JsonIgnore
    public void setBoId(Long boId) {
        this.boId = boId;
    }

    @Override
    public boolean isEmpty() {
        // A record holding only pk, title and op counts as empty. It is non-empty once it has any
        // field change or any child list, and addChild never leaves a list empty.
        boolean bExistFields = entrySet().stream().anyMatch(e -> e.getValue() instanceof LogFieldModifyInfo);
        if (bExistFields) {
            return false;
        }
        boolean bExistEntries = entrySet().stream().anyMatch(e -> e.getValue() instanceof LinkedList);
        return !bExistEntries;
    }

}
