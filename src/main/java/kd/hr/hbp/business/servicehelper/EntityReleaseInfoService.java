package kd.hr.hbp.business.servicehelper;

/**
 * EntityReleaseInfoService
 */
public class EntityReleaseInfoService {
}
