/*
 * Arguments for the drill filter interceptor hook. It adds a string-keyed QFilter map to the
 * inherited context and instruct.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.workbench.engine.view.instruct.IBizWbInstruct;
import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;

/**
 * 自定义设置下钻过滤参数
 */
public class SetCustomDrillFilterArgs extends BizWbInstructArgs implements Serializable {

    private static final long serialVersionUID = 116772697172043702L;

    /**
     * The no-arg constructor leaves this null, so code that reads it must have set it through
     * setMatchQFilter first.
     */
    Map<String, QFilter> matchQFilter;

    public SetCustomDrillFilterArgs() {
    }

    /**
     * Stores the caller's map itself, not a copy. Entries an interceptor adds through
     * getMatchQFilter are therefore visible to whoever built these args.
     */
    public SetCustomDrillFilterArgs(BizWbInstructContext context, IBizWbInstruct instruct, Map<String, QFilter> matchQFilter) {
        this.context = context;
        this.instruct = instruct;
        this.matchQFilter = matchQFilter;
    }

    public Map<String, QFilter> getMatchQFilter() {
        return matchQFilter;
    }

    public void setMatchQFilter(Map<String, QFilter> matchQFilter) {
        this.matchQFilter = matchQFilter;
    }
}
