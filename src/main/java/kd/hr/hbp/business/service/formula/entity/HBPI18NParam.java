/*
 * Stores only a default text, a resource id and a resource project, and resolves the text through
 * ResManager each time loadKDString or getLocaleString is called. The language in effect at that
 * call decides the text, and serializing the object carries the three keys rather than a
 * translated string.
 */
package kd.hr.hbp.business.service.formula.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言参数：默认文本、资源 id 与资源项目，取文本时才按当前语言加载
 */
public class HBPI18NParam implements Serializable {

    private static final long serialVersionUID = -2395104930476203715L;

    /**
     * 默认文本
     */
    private final String description;

    /**
     * 资源 id
     */
    private final String resourceId;

    /**
     * 资源项目
     */
    private final String systemType;

    public HBPI18NParam(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * 按当前语言加载文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    /**
     * 以当前语言的文本构建多语言文本
     */
    public LocaleString getLocaleString() {
        // The LocaleString is built from the single text loaded now, not from every language.
        return new LocaleString(loadKDString());
    }
}
