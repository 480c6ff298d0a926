package kd.hr.hbp.business.service.complexobj.algox.func;

/**
 * CustomOrderMapFunction
 */
public class CustomOrderMapFunction {
}
