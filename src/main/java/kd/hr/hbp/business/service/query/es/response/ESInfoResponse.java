package kd.hr.hbp.business.service.query.es.response;

/**
 * ESInfoResponse
 */
public class ESInfoResponse {
}
