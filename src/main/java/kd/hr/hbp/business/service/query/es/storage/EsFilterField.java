package kd.hr.hbp.business.service.query.es.storage;

/**
 * EsFilterField
 */
public class EsFilterField {
}
