package kd.hr.hbp.business.servicehelper;

/**
 * HR 实体元数据辅助类。
 */
public class HREntityHelper {
}
