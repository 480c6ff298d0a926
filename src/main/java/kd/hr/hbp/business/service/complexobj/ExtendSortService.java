package kd.hr.hbp.business.service.complexobj;

/**
 * ExtendSortService
 */
public class ExtendSortService {
}
