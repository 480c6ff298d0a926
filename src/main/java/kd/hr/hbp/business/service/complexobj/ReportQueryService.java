package kd.hr.hbp.business.service.complexobj;

/**
 * ReportQueryService
 */
public class ReportQueryService {
}
