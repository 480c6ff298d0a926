package kd.hr.hbp.business.service.query.es.storage;

/**
 * SortField
 */
public class SortField {
}
