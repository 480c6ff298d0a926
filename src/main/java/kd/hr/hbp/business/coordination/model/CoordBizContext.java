/*
 * Holds the state for building or validating coordination business data. It keeps two things: save
 * handlers grouped by operation stage, and a free-form map of custom parameters. Callers register
 * handlers for a CoordBizStage and later read them back by stage. The getters return the live
 * maps, so any change made through them is shared with the context.
 */
package kd.hr.hbp.business.coordination.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 协同数据构建/校验上下文
 */
@SdkPublic
public class CoordBizContext {

    /**
     * 自定义数据容器
     */
    private final Map<String, Object> customParamMap;

    /**
     * 保存事件处理器
     */
    private final Map<CoordBizStage, List<CoordBizSaveHandler>> handlerMap;

    public CoordBizContext() {
        this.handlerMap = Maps.newHashMapWithExpectedSize(8);
        this.customParamMap = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * 注册协同业务单据操作的处理器
     */
    public void registerHandlers(CoordBizStage stage, CoordBizSaveHandler... handlers) {
        if (handlers == null) {
            return;
        }
        List<CoordBizSaveHandler> list = handlerMap.computeIfAbsent(stage, ky -> Lists.newLinkedList());
        list.addAll(Lists.newArrayList(handlers));
    }

    /**
     * Returns null, not an empty list, when no handler was ever registered for the stage.
     */
    public List<CoordBizSaveHandler> handlersOf(CoordBizStage stage) {
        return handlerMap.get(stage);
    }

    public Object getCustomParam(String paramName) {
        return customParamMap.get(paramName);
    }

    /**
     * The default is used only when the key is absent, so a key stored with a null value returns
     * null. The cast is unchecked, so a mismatched type fails where the caller assigns the result.
     */
    public <T> T getCustomParam(String paramName, T defaultValue) {
        return customParamMap.containsKey(paramName) ? (T) customParamMap.get(paramName) : defaultValue;
    }

    public void addCustomParam(String key, Object value) {
        customParamMap.put(key, value);
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public Map<CoordBizStage, List<CoordBizSaveHandler>> getHandlerMap() {
        return handlerMap;
    }

    /**
     * 插件事件阶段
     */
    public enum CoordBizStage {

        BEFORE_OPERATE,

        BEGIN_OPERATE,

        END_OPERATE,

        AFTER_OPERATE
    }

}
