package kd.hr.hbp.business.service.query.es;

/**
 * EsPropertyValue
 */
public interface EsPropertyValue {
}
