package kd.hr.hbp.business.service.complexobj.algox.constants;

/**
 * AlgoXConstants
 */
public interface AlgoXConstants {
}
