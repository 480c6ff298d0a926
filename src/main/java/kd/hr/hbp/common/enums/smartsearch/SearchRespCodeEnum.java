/*
 * Search response codes that pair a status string such as 404 with a default Chinese message and a
 * resource id.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能搜索响应码。
 */
public enum SearchRespCodeEnum {
    PARAM_ERROR("400", "参数错误：", "SearchRespCodeEnum_0"),
    NOT_FOUND("404", "未找到数据。", "SearchRespCodeEnum_1"),
    SCENE_CONFIG_MODIFY("409", "搜索场景配置已修改，请刷新后重试。", "SearchRespCodeEnum_2"),
    FAIL("500", "搜索失败。", "SearchRespCodeEnum_3");

    private final String code;

    private final String msg;

    private final String resId;

    SearchRespCodeEnum(String code, String msg, String resId) {
        this.code = code;
        this.msg = msg;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    /**
     * 多语言消息
     */
    public String getLocalMsg() {
        // Resolves resId in the hrmp-hbp-common resource project, passing msg as the default text
        // and no format arguments.
        return ResManager.loadKDString(msg, resId, "hrmp-hbp-common", new Object[0]);
    }
}
