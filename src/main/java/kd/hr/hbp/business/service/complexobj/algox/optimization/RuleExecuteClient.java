/*
 * Gives implementers a default way to register a rule on a checker.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * 规则的使用方：往检查器登记规则
 *
 * @param <T> 规则参数类型
 */
public interface RuleExecuteClient<T> {

    default void addRule(RuleChecker<T> ruleChecker, Rule<T> rule) {
        ruleChecker.addRule(rule);
    }
}
