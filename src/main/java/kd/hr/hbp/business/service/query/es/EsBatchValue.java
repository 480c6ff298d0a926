package kd.hr.hbp.business.service.query.es;

/**
 * EsBatchValue
 */
public class EsBatchValue {
}
