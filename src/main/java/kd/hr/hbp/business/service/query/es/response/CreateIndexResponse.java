package kd.hr.hbp.business.service.query.es.response;

/**
 * CreateIndexResponse
 */
public class CreateIndexResponse {
}
