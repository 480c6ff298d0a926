/*
 * Builds the label picker for smart search fields and works out which label ids a field alias
 * refers to. An alias names one label as label_ plus digits, or a label set as multiple_label_
 * plus a numeric entry id. getLabelIds checks the set form first by looking up a default view id
 * in the hr database; if one exists, it asks the hrss service for the search object's labels.
 * getLabelValueF7ShowForm passes the resulting ids, joined with commas, to the label value list
 * form.
 */
package kd.sdk.hr.hbp.business.helper.smartsearch;

import com.google.common.collect.Sets;

import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.StringUtils;

@SdkService(
        name = "HR智能搜索服务"
)
public class SearchServiceHelper {

    public static String MULTIPLE_LABELFIELD_PREX = "multiple_label_";

    public static String SEARCH_FIELD_LABEL_PRE = "label_";

    public static ListShowParameter getLabelValueF7ShowForm(String fieldAlias, Long comSearchObjId){
        HashSet<String> labelIds = getLabelIds(fieldAlias, comSearchObjId);
        ListShowParameter showParameter =
                ShowFormHelper.createShowListForm("hrcs_labelvaluedisplay", true, 0, true);
        showParameter.setCaption(ResManager.loadKDString("标签", "LabelApiTestPlugin_0",
                "hrmp-hrcs-formplugin", new Object[0]));
        showParameter.setFormId("hrcs_labelvaluetreelistf7");
        showParameter.setBillFormId("hrcs_labelvaluedisplay");
        // An alias matching neither form gives an empty set, so labelIds is then the empty string.
        showParameter.setCustomParam("labelIds", String.join(",", labelIds));
        showParameter.setCustomParam("type", "display");
        return showParameter;
    }

    public static boolean isLabelField(String fieldAlias){
        if(!fieldAlias.contains(SEARCH_FIELD_LABEL_PRE)){
            return false;
        }
        // For example, "t.label_12" splits into ["t.", "12"] and passes, while "multiple_label_5"
        // splits into ["multiple_", "5"] and fails the prefix check below.
        String[] split = fieldAlias.split(SEARCH_FIELD_LABEL_PRE);
        if(split.length != 2){
            return false;
        }
        // The part before label_ must be empty or end with a dot, as in a dotted field path.
        if(!split[0].endsWith(".") && !HRStringUtils.isEmpty(split[0])){
            return false;
        }
        return StringUtils.isNumeric(split[1]);
    }

    public static HashSet<String> getLabelIds(String fieldAlias, Long comSearchObjId){

        HashSet<String> idRange = Sets.newHashSetWithExpectedSize(16);
        String multipleLabelViewId = getMultipleLabelViewId(fieldAlias);
        // The single-label form is checked only when no default view id was found.
        if (HRStringUtils.isEmpty(multipleLabelViewId)) {
            if (isLabelField(fieldAlias)) {
                // 单标签字段只取该标签的id
                String[] split = fieldAlias.split(SEARCH_FIELD_LABEL_PRE);
                idRange.add(split[1]);
                return idRange;
            }
            return idRange;
        }
        // The view id only decides which branch runs; the labels themselves are fetched by
        // comSearchObjId.
        HashSet<String> labelIdSet = (HashSet<String>) HRMServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSService", "getLabelBySearchObj", comSearchObjId);
        idRange.addAll(labelIdSet);
        return idRange;
    }

    public static String getMultipleLabelViewId(String fieldAlias){
        if(!fieldAlias.contains(MULTIPLE_LABELFIELD_PREX)){
            return null;
        }
        String[] split = fieldAlias.split(MULTIPLE_LABELFIELD_PREX);
        if(split.length != 2){
            return null;
        }
        // For "multiple_label_7", entry 7 is looked up; a non-numeric suffix returns null without
        // running the query.
        if(StringUtils.isNumeric(split[1])){
            String sql = "select flabeldefaultviewid from t_hrss_secondfilter where fentryid = ?";
            return (String) HRDBUtil.query(DBRoute.of("hr"), sql, new Object[]{Long.valueOf(split[1])}, rs -> {
                // Only the first row is read, and no row gives null, which getLabelIds treats as a
                // non-multiple field.
                if(rs.next()){
                    return rs.getString("flabeldefaultviewid");
                }
                return null;
            });
        }
        return null;
    }

}
