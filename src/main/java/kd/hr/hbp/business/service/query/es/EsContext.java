package kd.hr.hbp.business.service.query.es;

/**
 * EsContext
 */
public class EsContext {
}
