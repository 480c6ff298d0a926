package kd.hr.hbp.common.workbench.engine.vo;

/**
 * ResultVO
 */
public class ResultVO {
}
