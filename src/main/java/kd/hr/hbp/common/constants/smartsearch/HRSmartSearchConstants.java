package kd.hr.hbp.common.constants.smartsearch;

import kd.bos.exception.ErrorCode;

/**
 * HR智能搜索常量。
 */
public class HRSmartSearchConstants {
    /**
     * 搜索场景配置已修改
     */
    public static final ErrorCode SCENE_CONFIG_MODIFY = new ErrorCode("hrss.sceneConfigModify", "%s");
}
