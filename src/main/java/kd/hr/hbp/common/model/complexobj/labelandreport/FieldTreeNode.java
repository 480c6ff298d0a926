/*
 * Builds the field tree used to pick fields for labels and reports. The first constructor makes
 * container nodes for entities, entries and sub-entries and derives their title from the localized
 * name plus the alias suffix. The second makes field nodes that record their owning entity, field
 * path, value type and entry placement. Containers collect nodes in children, which starts empty
 * rather than null, and selection, disabled state and enum or base-data details are set afterwards
 * through setters.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 标签与报表的字段树节点：实体、分录、子分录节点及其下的字段节点
 */
public class FieldTreeNode {
    private LocaleString name;
    /**
     * 显示标题，实体节点为实体名加别名后缀
     */
    private String title;
    /**
     * 实体别名后缀（别名中 δ 之后的部分）
     */
    private String suffix;
    /**
     * Set only by the constructors; there is no setter for number.
     */
    private String number;
    /**
     * entry and subEntry are set only by the container constructor and stay false on field nodes.
     */
    private boolean entry;
    private boolean subEntry;
    private String entityName;
    private String entityNumber;
    /**
     * fieldAlias, fieldPath and valueType have getters but no setters, so only the field
     * constructor fixes them.
     */
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;
    /**
     * These Boolean wrappers are set only by the field constructor and stay null on container
     * nodes.
     */
    private Boolean entryField;
    private Boolean subEntryField;
    private String entryAlias;
    private boolean selected;
    private boolean disabled;
    private boolean labelIgnore;
    private String enumEntityNum;
    private String controlProp;
    private String baseDataNum;
    private String baseDataIdType;
    /**
     * Starts as an empty list with capacity 16, so getChildren returns null only if setChildren is
     * given null.
     */
    private List<FieldTreeNode> children = new ArrayList<>(16);

    /**
     * 实体、分录或子分录节点
     */
    public FieldTreeNode(LocaleString name, String suffix, String number, boolean entry, boolean subEntry) {
        this.name = name;
        this.suffix = suffix;
        this.number = number;
        this.entry = entry;
        this.subEntry = subEntry;
        // The title uses the current locale value of name, or an empty string when name is null,
        // followed by the suffix. For example, the value "Employee" with suffix "2" gives the
        // title "Employee2".
        this.title = (name == null ? "" : name.getLocaleValue()) + suffix;
    }

    /**
     * 字段节点
     */
    public FieldTreeNode(String entityName, String entityNumber, LocaleString name, String number, String fieldAlias,
                         String fieldPath, String valueType, Boolean entryField, Boolean subEntryField, String entryAlias) {
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.name = name;
        // Field titles get no suffix. A null name leaves title null here, whereas the container
        // constructor uses an empty prefix instead.
        this.title = name == null ? null : name.getLocaleValue();
        this.number = number;
        this.fieldAlias = fieldAlias;
        this.fieldPath = fieldPath;
        this.valueType = valueType;
        this.entryField = entryField;
        this.subEntryField = subEntryField;
        this.entryAlias = entryAlias;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public String getValueType() {
        return valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setLabelIgnore(boolean labelIgnore) {
        this.labelIgnore = labelIgnore;
    }

    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public void setControlProp(String controlProp) {
        this.controlProp = controlProp;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }
}
