/*
 * Stand-in for the prompt part of app hrcs (IHRCSService): prompts kept in the store
 * (hrcs_prompt) for an entity and a control; a prompt with a condition field shows only for data
 * whose field holds the condition value; only enabled prompts are effective.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRCSPromptService {
    private static final String ENTITY = "hrcs_prompt";

    private static DynamicObject[] effective(String entityNumber, String controlKey) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("controlkey", "=", controlKey), new QFilter("enable", "=", true)}, "number");
    }

    public List<String> promptServiceHelper(String entityNumber, String controlKey) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject prompt : effective(entityNumber, controlKey)) {
            ids.add(String.valueOf(prompt.getPkValue()));
        }
        return ids;
    }

    public Map<Long, String> queryPromptIdAndContent(String entityNumber, String controlKey, DynamicObject dataEntity) {
        Map<Long, String> contents = new LinkedHashMap<>();
        for (DynamicObject prompt : effective(entityNumber, controlKey)) {
            String field = prompt.getString("condfield");
            if (field == null || field.isEmpty()
                    || (dataEntity != null && prompt.getString("condvalue").equals(String.valueOf(dataEntity.get(field))))) {
                contents.put((Long) prompt.getPkValue(), prompt.getString("content"));
            }
        }
        return contents;
    }

    public List<String> queryPromptContent(String entityNumber, String controlKey, DynamicObject dataEntity) {
        return new ArrayList<>(queryPromptIdAndContent(entityNumber, controlKey, dataEntity).values());
    }

    public List<String> queryPromptForString(String entityNumber, String controlKey, DynamicObject data) {
        return queryPromptContent(entityNumber, controlKey, data);
    }

    public DynamicObject getPromptContent(Long promptId) {
        return BusinessDataServiceHelper.loadSingle(promptId, ENTITY);
    }

    public Boolean isExists(Long id) {
        return id != null && QueryServiceHelper.exists(ENTITY, id);
    }

    public DynamicObject[] getPrompts(List<Long> promptPks) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", promptPks)});
    }

    public Map<String, String> getContentAndHtml(Long id) {
        DynamicObject prompt = getPromptContent(id);
        Map<String, String> result = new HashMap<>();
        if (prompt != null) {
            result.put("content", prompt.getString("content"));
            result.put("html", prompt.getString("htmlcontent"));
        }
        return result;
    }
}
