/*
 * Contract for analyzer definitions that render themselves as a JSON object.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

public interface Analyzer {
    /**
     * 转换为json对象
     *
     * @return analyzer json信息
     */
    JSONObject toJSon();
}
