/*
 * Arguments for the data source filter interceptor hook. It carries a string-keyed QFilter map
 * alongside the inherited context and instruct.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.workbench.engine.view.instruct.IBizWbInstruct;
import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;

/**
 * 自定义设置Ds过滤参数
 */
public class SetCustomDsFilterArgs extends BizWbInstructArgs implements Serializable {

    private static final long serialVersionUID = 116772697172043701L;

    /**
     * Stays null after the no-arg constructor until setMatchQFilter assigns it.
     */
    Map<String, QFilter> matchQFilter;

    public SetCustomDsFilterArgs() {
    }

    /**
     * Keeps the caller's map reference rather than copying it. Changes made through
     * getMatchQFilter therefore reach the same map the caller holds.
     */
    public SetCustomDsFilterArgs(BizWbInstructContext context, IBizWbInstruct instruct, Map<String, QFilter> matchQFilter) {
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
