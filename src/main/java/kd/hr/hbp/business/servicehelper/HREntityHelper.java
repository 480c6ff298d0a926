package kd.hr.hbp.business.servicehelper;

/**
 * HREntityHelper
 */
public class HREntityHelper {
}
