/*
 * Holds one token cut from formula source text: its position (line, start and end column), its
 * text, its node type and data type, a key, a level and whether it is a comment. All fields are
 * plain mutable properties set through setters, and nothing is checked or derived. Nodes sort in
 * reading order through compareTo, so a list of them can be put back into the order they appeared
 * in the source.
 */
package kd.hr.hbp.business.service.formula.entity.node;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

public class OriginalNode implements Comparable<OriginalNode> {

    /**
     * Defaults to 0 until a caller sets it; nothing in this class reads it apart from its getter.
     */
    private int level = 0;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 所在行
     */
    private int lineIndex;

    /**
     * 开始列坐标
     */
    private int startColumnIndex;

    /**
     * 结束列坐标
     */
    private int endColumnIndex;

    /**
     * 节点值
     */
    private String nodeText;

    /**
     * 节点类型
     */
    private ExpressionNodeTypeEnum keyType;

    /**
     * 唯一标识
     */
    private String uniqueKey;

    /**
     * 数据类型
     */
    private DataTypeEnum dataType;

    /**
     * 是否注释
     */
    private boolean isAnnotation;

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public int getEndColumnIndex() {
        return endColumnIndex;
    }

    public void setEndColumnIndex(int endColumnIndex) {
        this.endColumnIndex = endColumnIndex;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isAnnotation() {
        return isAnnotation;
    }

    public void setAnnotation(boolean annotation) {
        isAnnotation = annotation;
    }

    @Override
    public String toString() {
        // Prints only position and text; type, data type, key, level and comment flag are left
        // out.
        return "OriginalNode [lineIndex=" + lineIndex + ", startColumnIndex=" + startColumnIndex + ", endColumnIndex=" + endColumnIndex + ", nodeText=" + nodeText + "]";
    }

    @Override
    public int compareTo(OriginalNode o) {
        if (this.getLineIndex() != o.getLineIndex()) {
            return this.getLineIndex() - o.getLineIndex();
        } else {
            return this.getStartColumnIndex() - o.getStartColumnIndex();
        }

    }

}
