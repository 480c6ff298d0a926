/*
 * Sample label rule and label value services that ignore the entity, label object and label value
 * and work only on the id list. findMatchPks pads a short id list and returns at most its first
 * nine ids. getLabelValues maps each id to the string "name" followed by the id. The two getters
 * call these methods with all arguments null and cache the results in the fields.
 */
package kd.hr.hbp.business.service.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标签规则示例实现类。过滤数据内容、渲染标签如何展示的逻辑实现。
 */
public class LabelDemoService implements ILabelRuleService, ILabelValueService {

    /**
     * Both fields are replaced on every getter call, so they always hold the result of the latest
     * call.
     */
    private List<Object> matchPks = new ArrayList<>(10);

    private Map<Object, String> labels = new HashMap<>(10);

    public List<Object> getMatchPks() {
        matchPks = findMatchPks(null, null, null, null);
        return matchPks;
    }

    public Map<Object, String> getLabels() {
        labels = getLabelValues(null, null, null, null);
        return labels;
    }

    /**
     * 规则命中效果（通过指定pks集合来判断命中情况）
     *
     * @param mainEntityNumber 标签绑定的实体编码
     * @param labelObject      标签对象信息
     * @param labelValue       标签值
     * @param pkList           待判断的数据id集合
     * @return 命中的数据id集合
     */
    @Override
    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList) {

        // 模拟通过 mainEntityNumber、 labelObject信息使用过滤条件/动态过滤等方式查询满足条件的数据id。
        // 其中可能用到的过滤信息: mainEntityNumber ， labelObject（id、规则分录）， labelValue（标签值）相关信息。

        // 最终应该将筛选出的一批数据id集合 与 这里提供的pkList集合 进行对比筛选，筛选出同时满足过滤条件且属于这一批数据的id。

        // 此处只是一个示例，真正的实现需要根据具体标签的名称和业务含义来实现。
        if (pkList == null) {
            pkList = new ArrayList<>(10);
        }
        // The padding is appended to the caller's own list. With a null list this gives ids 0 to
        // 14; with three given ids it gives those three followed by 0 to 14.
        if (pkList.size() < 10) {
            // 模拟 过滤筛选出满足过滤条件的一批数据。
            for (int idx = 0; idx < 15; idx++) {
                pkList.add(idx);
            }
        }
        if (pkList != null && pkList.size() > 10) {
            // 模拟  筛选出满足条件且属于指定pkList这一批数据。
            List<Object> returnList = pkList.subList(0, 9);
            return returnList;
        }
        // This is reached only when exactly ten ids are passed in, which are returned as they are.
        return pkList;
    }

    /**
     * 渲染标签值（通过指定pks集合来定义标签显示的结果）
     * 返回对应数据记录上渲染出的标签值，map的key为主数据id，value为渲染出的该数据上的标签值。
     *
     * @param mainEntityNumber 标签绑定的实体编码
     * @param labelObject      标签对象信息
     * @param labelValue       标签值
     * @param pkList           待渲染的数据id集合
     * @return 数据id与标签值的映射
     */
    @Override
    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList) {
        // 模拟通过 mainEntityNumber、 labelValue（标签值）信息计算以及渲染标签值的过程。

        // 此处只是一个示例，真正的实现需要根据具体标签的名称和业务含义来实现。
        Map<Object, String> labels = new HashMap<>(16);
        if (pkList == null) {
            pkList = new ArrayList<>(10);
        }
        // As in findMatchPks, a list with fewer than ten ids gets 0 to 14 appended in place, so
        // the caller's list grows too.
        if (pkList.size() < 10) {
            // 模拟 筛选出满足条件且属于指定pkList这一批数据。
            for (int idx = 0; idx < 15; idx++) {
                pkList.add(idx);
            }
        }
        // Every id gets a label, so a null input yields fifteen entries, from 0 mapped to name0 up
        // to 14 mapped to name14.
        for (Object pk : pkList) {
            labels.put(pk, "name" + pk);
        }

        return labels;
    }
}
