/*
 * Holds everything one complex-object query needs in a single mutable bean: the main entity
 * number, joins to related entities, the selected and grouping fields, QFilter conditions, row and
 * column sort orders, and flags that choose distinct, search-engine, extract or virtual-entity
 * execution. Callers fill it through setters and read it back through getters, and no method here
 * validates or combines the values. Paging travels in two separate Partition lists. clone returns
 * a copy whose scalar settings can then be changed on their own.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;

/**
 * 复杂对象（分析对象/报表）查询上下文：实体、关联、字段、过滤、排序、分组与查询方式
 */
public class HRComplexObjContext implements Cloneable {
    private String entityNumber;
    /**
     * Each relation links an entity to a related entity by number and alias. The list is stored by
     * reference as given.
     */
    private List<HRComplexObjJoinRelation> joinRelationList;
    private List<HRComplexObjFieldInfo> complexObjFieldInfoList;
    /**
     * Grouping fields are kept apart from complexObjFieldInfoList, although both lists hold
     * HRComplexObjFieldInfo.
     */
    private List<HRComplexObjFieldInfo> groupFieldList;
    /**
     * Conditions use the platform ORM QFilter type and are kept exactly as supplied.
     */
    private List<QFilter> qfilterList;
    private List<SortFieldInfo> sortFieldInfoList;
    /**
     * Column sort keys are held in a list of their own, separate from the row sort keys in
     * sortFieldInfoList.
     */
    private List<SortFieldInfo> columnSortFieldInfoList;
    private Set<String> glangFilterProps;
    private String queryMode;
    /**
     * This is a Boolean wrapper, so null stays distinct from false. getVirtualEntity can return
     * null, and unboxing that result in a condition throws NullPointerException.
     */
    private Boolean virtualEntity;
    /**
     * This and virtualEntityQueryParamInfo sit beside the virtualEntity flag. Nothing in this
     * class requires them to be set when that flag is true.
     */
    private String virtualEntityQueryService;
    private VirtualEntityQueryParamInfo virtualEntityQueryParamInfo;
    private boolean dataExtractQuery;
    private boolean distinct;
    private boolean esQuery;
    private boolean returnDependOrderValue;
    private boolean returnEnumOriginalValue;
    private boolean routeByPrivacy;
    private boolean transferField;
    /**
     * Both algoX counts are ints that stay 0 unless their setters run.
     */
    private int algoXOptimizedDataCount;
    private int algoXOptimizedDimCount;
    /**
     * There is no setter for this field in the class, so every instance returns this default
     * pattern.
     */
    private String currentUserDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private String algoxJobKey;
    private boolean printDetail;
    private boolean order;
    /**
     * Each Partition reports a start row and limit only for its own entity key and returns -1 for
     * any other key. Normal reads use this list; orderPartitions is held separately.
     */
    private List<Partition> partitions;
    private List<Partition> orderPartitions;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<HRComplexObjFieldInfo> getGroupFieldList() {
        return groupFieldList;
    }

    public void setGroupFieldList(List<HRComplexObjFieldInfo> groupFieldList) {
        this.groupFieldList = groupFieldList;
    }

    public List<QFilter> getQfilterList() {
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public List<SortFieldInfo> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    public List<SortFieldInfo> getColumnSortFieldInfoList() {
        return columnSortFieldInfoList;
    }

    public void setColumnSortFieldInfoList(List<SortFieldInfo> columnSortFieldInfoList) {
        this.columnSortFieldInfoList = columnSortFieldInfoList;
    }

    public Set<String> getGlangFilterProps() {
        return glangFilterProps;
    }

    public void setGlangFilterProps(Set<String> glangFilterProps) {
        this.glangFilterProps = glangFilterProps;
    }

    public String getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(String queryMode) {
        this.queryMode = queryMode;
    }

    public Boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(Boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }

    public String getVirtualEntityQueryService() {
        return virtualEntityQueryService;
    }

    public void setVirtualEntityQueryService(String virtualEntityQueryService) {
        this.virtualEntityQueryService = virtualEntityQueryService;
    }

    public VirtualEntityQueryParamInfo getVirtualEntityQueryParamInfo() {
        return virtualEntityQueryParamInfo;
    }

    public void setVirtualEntityQueryParamInfo(VirtualEntityQueryParamInfo virtualEntityQueryParamInfo) {
        this.virtualEntityQueryParamInfo = virtualEntityQueryParamInfo;
    }

    public boolean isDataExtractQuery() {
        return dataExtractQuery;
    }

    public void setDataExtractQuery(boolean dataExtractQuery) {
        this.dataExtractQuery = dataExtractQuery;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isEsQuery() {
        return esQuery;
    }

    public void setEsQuery(boolean esQuery) {
        this.esQuery = esQuery;
    }

    public boolean isReturnDependOrderValue() {
        return returnDependOrderValue;
    }

    public void setReturnDependOrderValue(boolean returnDependOrderValue) {
        this.returnDependOrderValue = returnDependOrderValue;
    }

    public boolean isReturnEnumOriginalValue() {
        return returnEnumOriginalValue;
    }

    public void setReturnEnumOriginalValue(boolean returnEnumOriginalValue) {
        this.returnEnumOriginalValue = returnEnumOriginalValue;
    }

    public boolean isRouteByPrivacy() {
        return routeByPrivacy;
    }

    public void setRouteByPrivacy(boolean routeByPrivacy) {
        this.routeByPrivacy = routeByPrivacy;
    }

    public boolean isTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

    public int getAlgoXOptimizedDataCount() {
        return algoXOptimizedDataCount;
    }

    public void setAlgoXOptimizedDataCount(int algoXOptimizedDataCount) {
        this.algoXOptimizedDataCount = algoXOptimizedDataCount;
    }

    public int getAlgoXOptimizedDimCount() {
        return algoXOptimizedDimCount;
    }

    public void setAlgoXOptimizedDimCount(int algoXOptimizedDimCount) {
        this.algoXOptimizedDimCount = algoXOptimizedDimCount;
    }

    public String getCurrentUserDateTimeFormat() {
        return currentUserDateTimeFormat;
    }

    /**
     * 浅拷贝：列表与集合仍与原上下文共用
     */
    @Override
    public HRComplexObjContext clone() throws CloneNotSupportedException {
        // super.clone copies every field value into the new object, so scalar settings such as
        // queryMode, distinct or entityNumber can be set on the copy without touching the
        // original. The class implements Cloneable, so Object.clone does not throw here even
        // though the exception is declared.
        return (HRComplexObjContext) super.clone();
    }

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public boolean isPrintDetail() {
        return printDetail;
    }

    public void setPrintDetail(boolean printDetail) {
        this.printDetail = printDetail;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<Partition> partitions) {
        this.partitions = partitions;
    }

    public List<Partition> getOrderPartitions() {
        return orderPartitions;
    }

    public void setOrderPartitions(List<Partition> orderPartitions) {
        this.orderPartitions = orderPartitions;
    }
}
