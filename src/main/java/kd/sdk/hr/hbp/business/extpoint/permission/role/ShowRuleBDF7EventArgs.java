/*
 * Carries a map from String keys to QFilter objects for beforeShowRuleBDF7 hooks. It is null until
 * setResult runs, and the getter returns the map itself.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "动态权限规则参数过滤事件参数")
public class ShowRuleBDF7EventArgs {

    private Map<String, QFilter> result;

    public Map<String, QFilter> getResult() {
        return result;
    }

    public void setResult(Map<String, QFilter> result) {
        this.result = result;
    }
}
