/*
 * One node of a selectable field tree. Entity and entry nodes hold child nodes, while field nodes
 * carry the entity alias and field alias that identify the field. Nodes link downward only through
 * children and keep no parent reference, so the ancestor path is stored as text in longName.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/**
 * 标签库/报表查询条件的字段树节点
 */
public class SelectFieldTreeNode {
    private String name;
    /**
     * 带上级节点名称的全名，以 . 分隔
     */
    private String longName;
    private String number;
    private String entityAlias;
    private String fieldAlias;
    /**
     * 是否可选字段（实体、分录节点为 false）
     */
    private Boolean field;
    private String valueType;
    private String complexType;
    /**
     * There is no default list here: children is null after the no-argument constructor unless
     * setChildren runs.
     */
    private List<SelectFieldTreeNode> children;

    /**
     * Leaves every field null, including children and field.
     */
    public SelectFieldTreeNode() {
    }

    /**
     * Does not set valueType or complexType; both stay null until their setters run.
     */
    public SelectFieldTreeNode(String name, String longName, String number, String entityAlias, String fieldAlias,
                               Boolean field, List<SelectFieldTreeNode> children) {
        this.name = name;
        this.longName = longName;
        this.number = number;
        this.entityAlias = entityAlias;
        this.fieldAlias = fieldAlias;
        this.field = field;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    /**
     * Returns the wrapper, which may be null. Unboxing a null result in a condition throws
     * NullPointerException.
     */
    public Boolean getField() {
        return field;
    }

    public void setField(Boolean field) {
        this.field = field;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public List<SelectFieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<SelectFieldTreeNode> children) {
        this.children = children;
    }
}
