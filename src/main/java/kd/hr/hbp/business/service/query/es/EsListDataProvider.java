package kd.hr.hbp.business.service.query.es;

/**
 * EsListDataProvider
 */
public class EsListDataProvider {
}
