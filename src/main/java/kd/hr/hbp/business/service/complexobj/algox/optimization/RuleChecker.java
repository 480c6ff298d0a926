/*
 * Holds rules in the order they were added and reports a hit as soon as one rule's
 * executeWithParam returns true; later rules are not run.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则检查器：按登记顺序执行规则，任一规则命中即命中
 *
 * @param <T> 规则参数类型
 */
public class RuleChecker<T> {

    private final List<Rule<T>> rules = new ArrayList<>(4);

    public void addRule(Rule<T> rule) {
        rules.add(rule);
    }

    /**
     * With no rules registered this returns false.
     */
    public boolean executeRules(T param) {
        for (Rule<T> rule : rules) {
            if (rule.executeWithParam(param)) {
                return true;
            }
        }
        return false;
    }
}
