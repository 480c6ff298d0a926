/*
 * Two report sort kinds, each carrying the code "common" or "self" that getSortType returns.
 */
package kd.hr.hbp.business.service.complexobj.enums;

/**
 * 报表排序类型：普通排序（跨库基础资料、下拉的排序表）与自定义排序
 */
public enum ReportSortTypeEnum {
    COMMON_SORT("common"), SELF_SORT("self");

    private final String sortType;

    ReportSortTypeEnum(String sortType) {
        this.sortType = sortType;
    }

    public String getSortType() {
        return sortType;
    }
}
