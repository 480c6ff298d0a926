/*
 * Holds the data of one node in the formula item tree: the link to its parent by id, name and
 * unique code, its display state (expanded, has children, shown, display name), the node's and its
 * parent's data types, its item type and its entity number. The constructors hand category, id,
 * name and a code to Item and keep the parent id here. Everything else is set through plain
 * accessors. Subclasses such as CalItem write dataType and the other protected fields directly.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 树节点实体
 */
public class TreeNodeItem extends Item {

    private static final long serialVersionUID = -8352266196121516092L;

    /**
     * 父节点id
     */
    private String parentId;

    /**
     * 父节点名
     */
    private String parentName;

    /**
     * 是否展开
     */
    private boolean isExpand;

    /**
     * 是否有子项
     */
    private boolean hasChild;

    /**
     * 是否展示
     */
    private boolean isShow = true;

    /**
     * 树节点展示名称
     */
    private String treeNodeShowName;

    /*数据类型*/
    protected DataTypeEnum dataType;

    /*父级数据类型*/
    protected DataTypeEnum parentDataType;

    /*父级节点唯一编码*/
    protected String parentUniqueCode;

    /*项类型*/
    protected CalItemTypeEnum itemType = CalItemTypeEnum.BASIC;

    /*实体编号*/
    protected String entityNumber;

    /**
     * Leaves isShow true, itemType BASIC, and every other field null or false.
     */
    public TreeNodeItem() {
    }

    /**
     * Delegates with hasChild true, so nodes built this way count as having children.
     */
    public TreeNodeItem(String itemCategory, String id, String parentId, String name) {
        this(itemCategory, id, parentId, name, true);
    }

    public TreeNodeItem(String itemCategory, String id, String parentId, String name, boolean hasChild) {
        // Passes id in the argument slot that the uniqueCode constructor fills with uniqueCode.
        super(itemCategory, id, name, id);
        this.parentId = parentId;
        this.hasChild = hasChild;
    }

    /**
     * Leaves hasChild false, unlike the four-argument path; isShow still starts true.
     */
    public TreeNodeItem(String itemCategory, String id, String parentId, String name, String uniqueCode) {
        super(itemCategory, id, name, uniqueCode);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    /**
     * True unless changed; the FunctionItem factories set it from the enable and status values.
     */
    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public String getTreeNodeShowName() {
        return treeNodeShowName;
    }

    public void setTreeNodeShowName(String treeNodeShowName) {
        this.treeNodeShowName = treeNodeShowName;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public DataTypeEnum getParentDataType() {
        return parentDataType;
    }

    public void setParentDataType(DataTypeEnum parentDataType) {
        this.parentDataType = parentDataType;
    }

    public String getParentUniqueCode() {
        return parentUniqueCode;
    }

    public void setParentUniqueCode(String parentUniqueCode) {
        this.parentUniqueCode = parentUniqueCode;
    }

    /**
     * Starts as BASIC, so it is null only if set to null.
     */
    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
