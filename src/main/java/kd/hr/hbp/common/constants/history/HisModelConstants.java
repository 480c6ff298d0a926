package kd.hr.hbp.common.constants.history;

/**
 * 历史模型常量（实现类共用；实现类所用的值都写在各自代码中）
 */
public interface HisModelConstants {
}
