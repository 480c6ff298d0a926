package kd.hr.hbp.business.service.complexobj.algox.func;

/**
 * JoinDataSetRowMetaFunction
 */
public class JoinDataSetRowMetaFunction {
}
