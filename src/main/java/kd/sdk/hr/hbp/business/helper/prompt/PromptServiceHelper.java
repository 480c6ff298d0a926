/*
 * Forwards prompt lookups to the remote IHRCSService of app hrcs in cloud hrmp, then casts each
 * untyped result to the type the method declares. Every method packs its arguments into an Object
 * array and calls DispatchServiceHelper.invokeBizService with the same three constants. The remote
 * method name it passes always matches the Java method's own name. No state is kept between calls,
 * and no method relies on another having run first.
 */
package kd.sdk.hr.hbp.business.helper.prompt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
* @description 提示语
*/
@SdkService(
        name = "提示语服务"
)
public class PromptServiceHelper {

    /**
     * These three constants together address one remote service, and every method in this class
     * sends to that same target.
     */
    private static final String PROMPT_SERVICE_CLOUD = "hrmp";
    private static final String PROMPT_SERVICE_APP = "hrcs";
    private static final String PROMPT_SERVICE_NAME = "IHRCSService";

    /**
     * 获取有效的提示语id,无即为不存在
     * @param entityNumber
     * @param controlKey
     * @return
     */
    public static List<String> promptServiceHelper(String entityNumber, String controlKey) {
        // Arguments are passed by position in an Object array, so their order must match the
        // remote method's parameter order.
        return (List<String>) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "promptServiceHelper", new Object[] {entityNumber,controlKey});
    }

    public static List<String> queryPromptContent(String entityNumber, String controlKey, DynamicObject dataEntity) {
        // Unlike promptServiceHelper, this also sends the data entity, so the remote side can pick
        // prompt content for that particular record.
        return (List<String>) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "queryPromptContent", new Object[] {entityNumber,controlKey,dataEntity});
    }

    public static Map<Long,String> queryPromptIdAndContent(String entityNumber, String controlKey, DynamicObject dataEntity) {
        return (Map<Long,String>) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "queryPromptIdAndContent", new Object[] {entityNumber,controlKey,dataEntity});
    }

    /**适用于批量处理
     *
     * @param entityNumber
     * @param controlKey
     * @param data
     * @return
     */
    public static List<String> queryPromptForString(String entityNumber, String controlKey, DynamicObject data) {
        return (List<String>) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "queryPromptForString", new Object[] {entityNumber,controlKey,data});
    }

    /**
     * 获取提示语的html内容
     * @param promptId
     * @return
     */
    public static DynamicObject getPromptContent(Long promptId) {
        return (DynamicObject) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "getPromptContent", new Object[] {promptId});
    }

    /**
     * 校验提示语id是否存在
     * @return
     */
    public static boolean isExists(Long id) {
        // The result is unboxed from Boolean, so a null reply from the remote call would throw
        // NullPointerException here.
        return (Boolean) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "isExists", new Object[] {id});
    }

    /**
     * 获取提示语数据
     * @return
     */
    public static DynamicObject[] getPrompts(List<Long> PromptPks) {
        // The whole id list is wrapped as a single array element, so the remote method receives it
        // as one parameter, not one per id.
        return (DynamicObject[]) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "getPrompts", new Object[] {PromptPks});
    }

    /**
     * 获取提示语的html内容和提示语内容
     * @param id
     * @return
     */
    public static Map<String, String> getContentAndHtml(Long id) {
        // The cast is unchecked, so a reply of another map type only fails later, when a caller
        // reads a value as String.
        return (Map<String,String>) DispatchServiceHelper.invokeBizService(PROMPT_SERVICE_CLOUD, PROMPT_SERVICE_APP,
                PROMPT_SERVICE_NAME, "getContentAndHtml", new Object[] {id});
    }

}
