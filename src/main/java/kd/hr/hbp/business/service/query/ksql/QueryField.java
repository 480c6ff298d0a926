package kd.hr.hbp.business.service.query.ksql;

/**
 * QueryField
 */
public class QueryField {
}
