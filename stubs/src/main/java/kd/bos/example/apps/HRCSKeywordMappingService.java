/*
 * Stand-in for the e-signature keyword mapping of app hrcs (IHRCSKeywordMappingService):
 * variable-mapping scenes (hrcs_varmappingscene, each naming the main entity of its business) and
 * their keywords (hrcs_commonvariable) kept in the store. A system keyword reads its field path on
 * the main data (or on a sub entity's data, "entrykey.field"); a custom keyword reads the path the
 * caller gives under its number. A keyword of another scene is refused.
 */
package kd.bos.example.apps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRCSKeywordMappingService {
    private static final String VARIABLE = "hrcs_commonvariable";

    private static DynamicObject scene(Long sceneId) {
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "hrcs_varmappingscene");
        if (scene == null) {
            throw new KDBizException("variable mapping scene " + sceneId + " does not exist");
        }
        return scene;
    }

    public Map<String, Object> buildCommonVariablePageParams(Long varMappingSceneId, String mainEntityNumber, String mainEntityName) {
        DynamicObject scene = scene(varMappingSceneId);
        Map<String, Object> params = new HashMap<>();
        params.put("varMappingSceneId", varMappingSceneId);
        params.put("bizappId", scene.getString("bizappid"));
        params.put("mainEntityNumber", mainEntityNumber);
        params.put("mainEntityName", mainEntityName);
        return params;
    }

    public DynamicObject[] getCommonVariableBySceneId(Long varMappingSceneId) {
        return BusinessDataServiceHelper.load(VARIABLE, "id", new QFilter[]{new QFilter("scene", "=", varMappingSceneId)}, "number");
    }

    public DynamicObject[] getVarMappingSceneByBizappId(String bizappId) {
        return BusinessDataServiceHelper.load("hrcs_varmappingscene", "id", new QFilter[]{new QFilter("bizappid", "=", bizappId)}, "number");
    }

    public Map<Long, DynamicObject> getCommonVariableById(List<Long> ids) {
        Map<Long, DynamicObject> variables = new LinkedHashMap<>();
        for (DynamicObject variable : BusinessDataServiceHelper.load(VARIABLE, "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            variables.put((Long) variable.getPkValue(), variable);
        }
        return variables;
    }

    public Map<Long, String> getKeyWordRepMapWithCustom(Long varMappingSceneId, Long mainEntityBusiDataId, List<Long> paramIds,
            Map<String, String> customizeKVs) {
        return getKeyWordRepMapWithCustom(varMappingSceneId, mainEntityBusiDataId, null, paramIds, customizeKVs);
    }

    public Map<Long, String> getKeyWordRepMapWithCustom(Long varMappingSceneId, Long mainEntityBusiDataId,
            Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainEntityBusiDataId, scene(varMappingSceneId).getString("mainentity"));
        return getKeyWordRepMapWithCustomByDyn(varMappingSceneId, main, subEntityDyMap, paramIds, customizeKVs);
    }

    public Map<Long, String> getKeyWordRepMapWithCustomByDyn(Long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
            List<Long> paramIds, Map<String, String> customizeKVs) {
        return getKeyWordRepMapWithCustomByDyn(varMappingSceneId, mainEntityBusiDataDyn, null, paramIds, customizeKVs);
    }

    public Map<Long, String> getKeyWordRepMapWithCustomByDyn(Long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
            Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        scene(varMappingSceneId);
        if (mainEntityBusiDataDyn == null) {
            throw new KDBizException("main business data does not exist");
        }
        Map<Long, DynamicObject> variables = getCommonVariableById(paramIds);
        Map<Long, String> values = new LinkedHashMap<>();
        for (Long id : paramIds) {
            DynamicObject variable = variables.get(id);
            if (variable == null || variable.getLong("scene_id") != varMappingSceneId) {
                throw new KDBizException("keyword " + id + " does not belong to scene " + varMappingSceneId);
            }
            String path = "custom".equals(variable.getString("vartype")) && customizeKVs != null
                    ? customizeKVs.get(variable.getString("number")) : variable.getString("fieldpath");
            values.put(id, path == null ? null : read(mainEntityBusiDataDyn, subEntityDyMap, path));
        }
        return values;
    }

    private static String read(DynamicObject main, Map<String, DynamicObject> subs, String path) {
        int dot = path.indexOf('.');
        Object value = dot > 0 && subs != null && subs.containsKey(path.substring(0, dot))
                ? subs.get(path.substring(0, dot)).get(path.substring(dot + 1)) : main.get(path);
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value == null ? null : String.valueOf(value);
    }
}
