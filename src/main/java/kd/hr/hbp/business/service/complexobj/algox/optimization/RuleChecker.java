package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * RuleChecker
 */
public class RuleChecker {
}
