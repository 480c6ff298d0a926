/*
 * Mutable bean that holds a dashboard configuration: a localized name and description, a
 * string-to-string drilling map, lists of plain, dimension, index and filter field descriptions,
 * and a report type code. Every property has a plain getter and setter with no checks. Each
 * collection therefore stays null until it is set, and each getter returns the stored instance.
 */
package kd.hr.hbp.common.workbench.model;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 看板配置
 */
public class WorkBenchConfigInfo {
    private LocaleString name;
    private LocaleString description;
    private Map<String, String> drillingDrl;
    /**
     * The four lists are independent of each other; nothing here links a dimension, index or
     * filter entry to an entry in fieldList.
     */
    private List<WorkBenchFieldInfo> fieldList;
    private List<WorkBenchDimFieldInfo> dimensionList;
    private List<WorkBenchIdxFieldInfo> indexList;
    private List<WorkBenchFilterInfo> filter;
    private String reportType;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public Map<String, String> getDrillingDrl() {
        return drillingDrl;
    }

    public void setDrillingDrl(Map<String, String> drillingDrl) {
        this.drillingDrl = drillingDrl;
    }

    /**
     * Returns the list as stored, so edits made through it change this configuration.
     */
    public List<WorkBenchFieldInfo> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<WorkBenchFieldInfo> fieldList) {
        this.fieldList = fieldList;
    }

    public List<WorkBenchDimFieldInfo> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<WorkBenchDimFieldInfo> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<WorkBenchIdxFieldInfo> getIndexList() {
        return indexList;
    }

    public void setIndexList(List<WorkBenchIdxFieldInfo> indexList) {
        this.indexList = indexList;
    }

    public List<WorkBenchFilterInfo> getFilter() {
        return filter;
    }

    public void setFilter(List<WorkBenchFilterInfo> filter) {
        this.filter = filter;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
