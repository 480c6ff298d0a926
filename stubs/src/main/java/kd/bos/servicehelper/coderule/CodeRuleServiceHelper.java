/* Stand-in for the host's code rule service: one rule per entity, numbering its objects in turn. */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return RULES.computeIfAbsent(entityNumber, number -> new CodeRuleInfo(number.toUpperCase() + "-"));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return codeRule.nextNumber();
    }
}
