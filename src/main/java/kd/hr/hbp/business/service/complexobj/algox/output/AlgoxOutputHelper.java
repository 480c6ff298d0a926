package kd.hr.hbp.business.service.complexobj.algox.output;

/**
 * AlgoxOutputHelper
 */
public class AlgoxOutputHelper {
}
