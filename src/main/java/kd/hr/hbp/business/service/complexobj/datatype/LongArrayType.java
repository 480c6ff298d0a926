package kd.hr.hbp.business.service.complexobj.datatype;

/**
 * LongArrayType
 */
public class LongArrayType {
}
