package kd.hr.hbp.common.constants.timeline;

/**
 * 时间轴常量（实现类共用；实现类所用的值都写在各自代码中）
 */
public interface TimelineConstants {
}
