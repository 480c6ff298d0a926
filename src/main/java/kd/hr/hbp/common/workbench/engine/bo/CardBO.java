package kd.hr.hbp.common.workbench.engine.bo;

/**
 * CardBO
 */
public class CardBO {
}
