package kd.hr.hbp.business.service.formula.cal.enums;

/**
 * 合计项的计算方式
 */
public enum AddSumTypeEnum {
    /*计算时实时合计：每写入一个计算项即累加*/
    ITEM_UPDATE_SUM,
    /*使用时合计：每次读取合计项时按当前值重算*/
    USE_SUM_UPDATE,
    /*所有计算结束后合计*/
    AFTER_CAL_SUM
}
