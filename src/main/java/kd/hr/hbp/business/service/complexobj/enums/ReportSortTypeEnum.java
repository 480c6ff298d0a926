package kd.hr.hbp.business.service.complexobj.enums;

/**
 * ReportSortTypeEnum
 */
public enum ReportSortTypeEnum {
    COMMON_SORT, SELF_SORT;
}
