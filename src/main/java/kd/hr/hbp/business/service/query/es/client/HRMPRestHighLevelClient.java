package kd.hr.hbp.business.service.query.es.client;

/**
 * HRMPRestHighLevelClient
 */
public class HRMPRestHighLevelClient {
}
