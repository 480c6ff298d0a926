package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * RuleExecuteClient
 */
public interface RuleExecuteClient<T> {
}
