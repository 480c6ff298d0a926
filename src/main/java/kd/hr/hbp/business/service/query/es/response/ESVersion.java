package kd.hr.hbp.business.service.query.es.response;

/**
 * ESVersion
 */
public class ESVersion {
}
