/*
 * Mutable configuration bean for a card data set: localized name and description, lists of
 * grouping dimensions, statistics and filter parameters, a free-form map of other settings, and a
 * report type. Every field starts null and is filled through its setter. The getters return the
 * stored lists and map themselves, so callers that change them change the configuration.
 */
package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集配置：名称、描述、分组维度、统计项、筛选参数、其他参数与报表类型
 */
public class CardDataSetConfig {
    private LocaleString name;
    private LocaleString description;
    /**
     * Each dimension carries its own drill fields; see CardDataSetDimension.
     */
    private List<CardDataSetDimension> dimensionList;
    private List<CardDataSetStatistic> statisticList;
    private List<CardDataSetFilterParam> filterParamList;
    /**
     * Untyped extra settings keyed by name; null until set.
     */
    private Map<String, Object> other;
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

    public List<CardDataSetDimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<CardDataSetDimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<CardDataSetStatistic> getStatisticList() {
        return statisticList;
    }

    public void setStatisticList(List<CardDataSetStatistic> statisticList) {
        this.statisticList = statisticList;
    }

    public List<CardDataSetFilterParam> getFilterParamList() {
        return filterParamList;
    }

    public void setFilterParamList(List<CardDataSetFilterParam> filterParamList) {
        this.filterParamList = filterParamList;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
