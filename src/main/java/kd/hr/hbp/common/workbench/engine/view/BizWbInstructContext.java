package kd.hr.hbp.common.workbench.engine.view;

/**
 * BizWbInstructContext
 */
public class BizWbInstructContext {
}
