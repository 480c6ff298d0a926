package kd.hr.hbp.business.service.query.ksql;

/**
 * KsqlConfig
 */
public class KsqlConfig {
}
