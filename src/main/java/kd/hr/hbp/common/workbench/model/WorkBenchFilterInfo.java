/*
 * Mutable bean that describes one dashboard filter field: its key and full key, localized name and
 * display name, field type and base-data codes, three date settings, a containSub setting, and
 * flags for multi-select base data, grouping and required selection. Every property has a plain
 * getter and setter with no checks. Nothing in this class keeps the fields consistent with each
 * other, so for example groupFieldId is not tied to groupField.
 */
package kd.hr.hbp.common.workbench.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 看板筛选字段
 */
public class WorkBenchFilterInfo {
    private String filterKey;
    private LocaleString filterName;
    private LocaleString filterShowName;
    private String filterFieldType;
    private String filterBDField;
    /**
     * Set independently of filterKey; neither value is derived from the other here.
     */
    private String filterFullKey;
    /**
     * dateType, dateScope and quickScope are free-form Strings whose values this class never
     * checks.
     */
    private String dateType;
    private String dateScope;
    private String quickScope;
    /**
     * A String rather than a boolean, unlike the flags that follow.
     */
    private String containSub;
    /**
     * This flag and the three below default to false until they are set.
     */
    private boolean baseDataMul;
    private boolean groupField;
    /**
     * A boxed Long, so it stays null until set, and unboxing it while it is null throws
     * NullPointerException.
     */
    private Long groupFieldId;
    private boolean filterMustSelect;

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public LocaleString getFilterName() {
        return filterName;
    }

    public void setFilterName(LocaleString filterName) {
        this.filterName = filterName;
    }

    public LocaleString getFilterShowName() {
        return filterShowName;
    }

    public void setFilterShowName(LocaleString filterShowName) {
        this.filterShowName = filterShowName;
    }

    public String getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(String filterFieldType) {
        this.filterFieldType = filterFieldType;
    }

    public String getFilterBDField() {
        return filterBDField;
    }

    public void setFilterBDField(String filterBDField) {
        this.filterBDField = filterBDField;
    }

    public String getFilterFullKey() {
        return filterFullKey;
    }

    public void setFilterFullKey(String filterFullKey) {
        this.filterFullKey = filterFullKey;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public String getDateScope() {
        return dateScope;
    }

    public void setDateScope(String dateScope) {
        this.dateScope = dateScope;
    }

    public String getQuickScope() {
        return quickScope;
    }

    public void setQuickScope(String quickScope) {
        this.quickScope = quickScope;
    }

    public String getContainSub() {
        return containSub;
    }

    public void setContainSub(String containSub) {
        this.containSub = containSub;
    }

    public boolean isBaseDataMul() {
        return baseDataMul;
    }

    public void setBaseDataMul(boolean baseDataMul) {
        this.baseDataMul = baseDataMul;
    }

    public boolean isGroupField() {
        return groupField;
    }

    public void setGroupField(boolean groupField) {
        this.groupField = groupField;
    }

    public Long getGroupFieldId() {
        return groupFieldId;
    }

    public void setGroupFieldId(Long groupFieldId) {
        this.groupFieldId = groupFieldId;
    }

    public boolean isFilterMustSelect() {
        return filterMustSelect;
    }

    public void setFilterMustSelect(boolean filterMustSelect) {
        this.filterMustSelect = filterMustSelect;
    }
}
