/* Stand-in for the HR rule engine's rule condition: its condition items. */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo {
    private List<ConditionInfo> conditionList = new ArrayList<>();

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }
}
