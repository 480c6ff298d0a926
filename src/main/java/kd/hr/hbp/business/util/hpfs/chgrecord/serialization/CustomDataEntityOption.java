/*
 * Holds the settings shared by one serialize or deserialize run. These are a pluggable binder,
 * which the writer and reader consult for each property, and a string map that travels with the
 * option into every binder call. createSerializerWriter hands this same object to a new writer, so
 * the writer sees whatever binder and map are set at that time.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 自定义实体选项
 * 
 */
@SdkPublic(scriptName = "自定义实体选项")
public class CustomDataEntityOption {

    /**
     * Starts as an anonymous implementation with no overrides, so only the interface's default
     * methods run until setCustomDataEntityBinder replaces it.
     */
    private ICustomDataEntityBinder customDataEntityBinder = new ICustomDataEntityBinder() {
    };

    /**
     * Only stored and returned here; binder calls receive the whole option, so a binder can read
     * this map from it.
     */
    private Map<String, String> privacyPropMap = new HashMap<>();

    public ICustomDataEntityBinder getCustomDataEntityBinder() {
        return customDataEntityBinder;
    }

    public void setCustomDataEntityBinder(ICustomDataEntityBinder customDataEntityBinder) {
        this.customDataEntityBinder = customDataEntityBinder;
    }

    /**
     * 获取字段名称映射
     * 
     * @return
     */
    public Map<String, String> getPrivacyPropMap() {
        return privacyPropMap;
    }

    public void setPrivacyPropMap(Map<String, String> privacyPropMap) {
        this.privacyPropMap = privacyPropMap;
    }

    /**
     * 创建序列化实现
     * 
     * @return
     */
    public CustomDataEntitySerializerWriter createSerializerWriter() {
        CustomDataEntitySerializerWriter writer =
            new CustomDataEntitySerializerWriter(this);
        return writer;
    }
}
