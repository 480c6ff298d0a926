/*
 * Stand-in for label value completion of app hrss (IHRSSLabelCompService): the label values
 * (hrcs_labelvalue) of the given labels whose name contains the typed keyword. No label or an
 * empty keyword is a parameter error.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;

public class HRSSLabelCompService {
    public List<LabelValCompResp> completion(LabelValCompParam compParam) {
        if (compParam.getLabelIds() == null || compParam.getLabelIds().isEmpty()
                || compParam.getKeyword() == null || compParam.getKeyword().isEmpty()) {
            throw new KDBizException(BosErrorCode.paramError, "labelIds and keyword are required");
        }
        List<LabelValCompResp> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("hrcs_labelvalue", "id,label,name", new QFilter[]{
                new QFilter("label", "in", compParam.getLabelIds()), new QFilter("name", "like", "%" + compParam.getKeyword() + "%")}, "name")) {
            LabelValCompResp resp = new LabelValCompResp();
            resp.setLabelId(row.getLong("label"));
            resp.setValueId(row.getLong("id"));
            resp.setValue(row.getString("name"));
            result.add(resp);
        }
        return result;
    }
}
