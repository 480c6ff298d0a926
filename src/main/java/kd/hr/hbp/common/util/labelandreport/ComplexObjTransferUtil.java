package kd.hr.hbp.common.util.labelandreport;

/**
 * ComplexObjTransferUtil
 */
public class ComplexObjTransferUtil {
}
