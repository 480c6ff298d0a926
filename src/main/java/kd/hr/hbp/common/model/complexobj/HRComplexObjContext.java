package kd.hr.hbp.common.model.complexobj;

/**
 * HRComplexObjContext
 */
public class HRComplexObjContext {
}
