package kd.hr.hbp.business.service.query.es;

/**
 * EsMappingProperty
 */
public class EsMappingProperty {
}
