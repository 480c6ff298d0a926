package kd.hr.hbp.business.service.query.es;

/**
 * EsTokenizerType
 */
public enum EsTokenizerType {
    STANDARD;
}
