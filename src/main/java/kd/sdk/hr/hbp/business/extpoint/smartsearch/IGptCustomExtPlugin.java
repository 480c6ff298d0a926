package kd.sdk.hr.hbp.business.extpoint.smartsearch;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * HR智能搜索业务GPT服务扩展接口
 *
 */
@SdkPlugin(name = "HR智能搜索业务GPT服务扩展对接接口")
@SdkPublic(scriptName = "HR智能搜索GPT服务扩展接口")
public interface IGptCustomExtPlugin {

    /**
     * 返回QFilter前埋点<br/>
     *
     * @param args {@link GptSQLEventArgs}
     */
    void onGetGptSQLResult(GptSQLEventArgs args);
}
