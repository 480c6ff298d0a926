/*
 * Stand-in for the search scene service of app hrss (IHRSSService): search scenes kept in the
 * store (hrss_searchscene) by search page (and app) or id; the permission filter of a scene's
 * field, limited to the org of the current user; the label fields of a search object entry.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;

public class HRSSService {
    private static final String ENTITY = "hrss_searchscene";

    public SearchSceneBo querySceneConfByPageNum(String pageNumber, String appNumber) {
        QFilter filter = new QFilter("pagenumber", "=", pageNumber);
        if (appNumber != null) {
            filter.and("app", "=", appNumber);
        }
        return scene(QueryServiceHelper.queryOne(ENTITY, "id,number,name,searchentity", new QFilter[]{filter}));
    }

    public SearchSceneBo querySceneConfByPk(Long sceneId) {
        return scene(QueryServiceHelper.queryOne(ENTITY, "id,number,name,searchentity", new QFilter[]{new QFilter("id", "=", sceneId)}));
    }

    public QFilter getPermQFilters(Long sceneId, String fieldAlias, String searchEntityNumber, String appNumber) {
        if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", sceneId),
                new QFilter("searchentity", "=", searchEntityNumber)})) {
            throw new KDBizException(BosErrorCode.paramError, "scene " + sceneId + " does not search " + searchEntityNumber);
        }
        return new QFilter(fieldAlias, "=", RequestContext.get().getOrgId());
    }

    public List<SearchFieldBo> queryAllLabelFields(Long searchObjId) {
        List<SearchFieldBo> fields = new ArrayList<>();
        for (DynamicObject row : labelFields(searchObjId)) {
            SearchFieldBo field = new SearchFieldBo();
            field.setFieldAlias(row.getString("labelfields.fieldalias"));
            field.setFieldName(row.getString("labelfields.fieldname"));
            field.setLabelId(row.getLong("labelfields.labelid"));
            fields.add(field);
        }
        return fields;
    }

    public HashSet<String> getLabelBySearchObj(Long searchObjId) {
        HashSet<String> labelIds = new HashSet<>();
        labelFields(searchObjId).forEach(row -> labelIds.add(row.getString("labelfields.labelid")));
        return labelIds;
    }

    private static List<DynamicObject> labelFields(Long searchObjId) {
        return QueryServiceHelper.query(ENTITY, "labelfields.fieldalias,labelfields.fieldname,labelfields.labelid",
                new QFilter[]{new QFilter("labelfields.searchobj", "=", searchObjId)});
    }

    private static SearchSceneBo scene(DynamicObject row) {
        if (row == null) {
            return null;
        }
        SearchSceneBo scene = new SearchSceneBo();
        scene.setId(row.getLong("id"));
        scene.setNumber(row.getString("number"));
        scene.setName(row.getString("name"));
        scene.setSearchEntityNumber(row.getString("searchentity"));
        return scene;
    }
}
