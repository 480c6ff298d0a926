/*
 * Holds the settings for building an organization tree. The structure entity name and the main
 * entity name are fixed at construction. The remaining options start at null or false and are read
 * through getters, and only some of them have setters.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 组织树模型：树的结构实体与主实体、节点的id与文本字段、树的类型和加载选项。
 */
public class OrgTreeModel {

    /**
     * 结构实体（含 structlongnumber）
     */
    private final String entityName;

    /**
     * 主实体（组织本身）
     */
    private final String mainEntityName;

    private String nodeIdKey;

    private String nodeTextKey;

    /**
     * Organization-type filter; it is null until set.
     */
    private QFilter orgTypeQFilter;

    private boolean hisTree;

    private boolean curNowDate;

    private boolean includeChild;

    private boolean filterTreePerm;

    /**
     * A single classification id held as a boxed Long, so it can stay null until set.
     */
    private Long curTreeOtClassify;

    private List<Long> listOtClassify;

    public OrgTreeModel(String entityName, String mainEntityName) {
        this.entityName = entityName;
        this.mainEntityName = mainEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getNodeIdKey() {
        return nodeIdKey;
    }

    public String getNodeTextKey() {
        return nodeTextKey;
    }

    public QFilter getOrgTypeQFilter() {
        return orgTypeQFilter;
    }

    public void setOrgTypeQFilter(QFilter orgTypeQFilter) {
        this.orgTypeQFilter = orgTypeQFilter;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public boolean isCurNowDate() {
        return curNowDate;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public void setFilterTreePerm(boolean filterTreePerm) {
        this.filterTreePerm = filterTreePerm;
    }

    public Long getCurTreeOtClassify() {
        return curTreeOtClassify;
    }

    public void setCurTreeOtClassify(Long curTreeOtClassify) {
        this.curTreeOtClassify = curTreeOtClassify;
    }

    public List<Long> getListOtClassify() {
        return listOtClassify;
    }
}
