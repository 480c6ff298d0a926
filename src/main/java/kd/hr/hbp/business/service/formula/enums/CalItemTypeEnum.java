package kd.hr.hbp.business.service.formula.enums;

/**
 * 计算项目类型
 */
public enum CalItemTypeEnum {
    /*普通项*/
    BASIC,
    /*枚举项*/
    ENUM,
    /*基础资料项*/
    BASE_DATA
}
