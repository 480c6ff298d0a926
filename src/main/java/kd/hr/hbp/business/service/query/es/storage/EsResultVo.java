package kd.hr.hbp.business.service.query.es.storage;

/**
 * EsResultVo
 */
public class EsResultVo {
}
