/*
 * Holds one map from String keys to string lists for beforeShowEntityTree hooks. The getter
 * returns the map itself, so a hook may edit it in place or supply a new one.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "字段权限二开埋点方法入参")
public class ShowEntityTreeEventArgs {

    /**
     * 原本带权限的数据 过滤后的数据在这里构建传入
     */
    private Map<String, List<String>> originEntityMap;

    public Map<String, List<String>> getOriginEntityMap() {
        return originEntityMap;
    }

    public void setOriginEntityMap(Map<String, List<String>> originEntityMap) {
        this.originEntityMap = originEntityMap;
    }
}
