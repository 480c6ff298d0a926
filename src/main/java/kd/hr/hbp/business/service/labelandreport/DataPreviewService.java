/*
 * Builds the modal data-preview form for a complex-object query, from JSON field and entity
 * definitions down to rows of strings. getContext turns the entity and field JSON into a query
 * context, and getDataPreviewField turns the same field JSON into column descriptors.
 * getDataPreviewShowParameter then queries at most 500 rows, turns every value into a string and
 * drops id columns. It also swaps dots in keys for "#" in both rows and columns, so the two still
 * match. Both the column list and the query context are changed in place on the way.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;

/**
 * 数据预览
 *
 * @see kd.hr.hbp.common.model.complexobj.HRComplexObjContext
 */
public class DataPreviewService {

    /**
     * The caller's fieldMap list is changed in place, since id columns are removed and ids
     * rewritten, so it must be a mutable list. When it is empty no query runs and the form gets no
     * rows.
     */
    public static FormShowParameter getDataPreviewShowParameter(HRComplexObjContext hrComplexObjContext, List<Map<String, String>> fieldMap) {
        List<Map<String, String>> dataPreviewData;
        if (CollectionUtils.isEmpty(fieldMap)) {
            dataPreviewData = Lists.newArrayList();
        } else {
            dataPreviewData = getDataPreviewData(hrComplexObjContext);
        }
        // removeId must run before replaceDot, because after renaming "org.id" becomes "org#id"
        // and the ".id" suffix check would no longer catch it.
        formatData(dataPreviewData, fieldMap);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_datapreview");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("fieldList", fieldMap);
        showParameter.setCustomParam("values", dataPreviewData);
        return showParameter;
    }

    /**
     * 数据预览-字段信息
     *
     * @param queryFieldListStr
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Map<String, String>> getDataPreviewField(String queryFieldListStr) {
        // Nodes with an empty alias are skipped, the same rule getContext uses, so the columns
        // here match the fields that are queried.
        List<FieldTreeNode> treeNodeList = JSON.parseArray(queryFieldListStr, FieldTreeNode.class);
        List<Map<String, String>> fieldList = Lists.newArrayListWithExpectedSize(treeNodeList.size());
        for (FieldTreeNode treeNode : treeNodeList) {
            if (!HRStringUtils.isEmpty(treeNode.getFieldAlias())) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
                map.put("id", treeNode.getFieldAlias());
                map.put("name", treeNode.getName().getLocaleValue());
                map.put("type", treeNode.getValueType());
                fieldList.add(map);
            }
        }
        return fieldList;
    }

    /**
     * 获取上下文
     *
     * @param entityNodesStr
     * @param queryFieldListStr
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static HRComplexObjContext getContext(String entityNodesStr, String queryFieldListStr, List<QFilter> qFilterList) {
        // Only join entities that carry a relation add to the relation list; an entity without one
        // is still passed on in joinEntityCommonBoList.
        List<JoinEntityCommonBo> joinEntityCommonBoList = JSON.parseArray(entityNodesStr, JoinEntityCommonBo.class);
        List<FieldTreeNode> treeNodeList = JSON.parseArray(queryFieldListStr, FieldTreeNode.class);
        List<EntityRelationCommonBo> entityRelationCommonBoList = joinEntityCommonBoList.stream()
                .filter(joinEntityCommonBo -> joinEntityCommonBo.getEntityRelation() != null)
                .map(JoinEntityCommonBo::getEntityRelation)
                .collect(Collectors.toList());
        // A tree node becomes a query field only if it has an alias, and its value type, name,
        // path, entity number, complex type and alias are copied across.
        List<QueryFieldCommonBo> queryFieldCommonBoList = treeNodeList.stream()
                .filter(treeNode ->!HRStringUtils.isEmpty(treeNode.getFieldAlias()))
                .map(treeNode -> {
                    QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                    queryFieldCommonBo.setValueType(treeNode.getValueType());
                    queryFieldCommonBo.setFieldName(treeNode.getName());
                    queryFieldCommonBo.setFieldPath(treeNode.getFieldPath());
                    queryFieldCommonBo.setEntityNumber(treeNode.getEntityNumber());
                    queryFieldCommonBo.setComplexType(treeNode.getComplexType());
                    queryFieldCommonBo.setFieldAlias(treeNode.getFieldAlias());
                    return queryFieldCommonBo;
                })
                .collect(Collectors.toList());

        // The result may be null; it is returned as is, so callers must check it before passing it
        // to getDataPreviewData.
        HRComplexObjContext hrComplexObjContext = ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBoList, queryFieldCommonBoList,
                entityRelationCommonBoList, qFilterList);

        if (hrComplexObjContext != null) {
            hrComplexObjContext.setTransferField(false);
        }

        return hrComplexObjContext;
    }

    /**
     * 获取数据预览内容，最多获取前500行
     */
    public static List<Map<String, String>> getDataPreviewData(HRComplexObjContext hrComplexObjContext) {
        // This must run before ReportQueryService is built, because it can replace or extend the
        // context's filter list, and the query has to see those filters.
        applyPreviewIdPreFilter(hrComplexObjContext);
        ReportQueryService reportQueryService = new ReportQueryService(hrComplexObjContext);
        // Offset 0 and 500 rows give the preview cap, the same limit the id pre-query uses.
        List<Map<String, Object>> dataList = reportQueryService.queryMap(0, 500);
        List<Map<String, String>> previewDataList = Lists.newArrayListWithExpectedSize(dataList.size());
        InteServiceImpl service = new InteServiceImpl();
        // The current user's date format is looked up once and then used for every date value in
        // every row.
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
        dataList.forEach(data -> {
            Map<String, String> previewDataMap = Maps.newHashMapWithExpectedSize(data.size());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Id columns are left out of each row: "id" and "org.id" are dropped, while
                // "orgid" is kept because it lacks the dot.
                if ("id".equals(key) || key.endsWith(".id")) {
                    continue;
                }
                String valueStr = formatData(value, dateFormat);
                previewDataMap.put(key,valueStr);
            }
            previewDataList.add(previewDataMap);
        });
        return previewDataList;
    }

    /**
     * 跨库全左连接时，先查询主实体前500条的id，再以id过滤条件限定预览范围；
     * 无数据时追加恒假条件。
     */
    private static void applyPreviewIdPreFilter(HRComplexObjContext context) {
        // Only a cross-database query where every join is a left join gets the pre-filter; in all
        // other cases the context is left unchanged.
        if (!ComplexObjRouteUtil.isCrossDbAllLeftJoin(context)) {
            return;
        }
        String mainEntityNumber = context.getEntityNumber();
        List<QFilter> qFilters = context.getQfilterList();
        // With no filters an empty array is passed, so the pre-query reads the main entity without
        // restriction.
        QFilter[] filterArray = CollectionUtils.isEmpty(qFilters) ? new QFilter[0] : qFilters.toArray(new QFilter[0]);
        List<Object> idList = new ArrayList<Object>(10);
        // The pre-query fetches at most 500 main-entity ids with no sort order, and
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("preview_main_entity_pre_query", mainEntityNumber, "id", filterArray, "", 500)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                idList.add(row.get("id"));
            }
        }
        // When no main-entity row matches, an always-false condition is added so the preview
        // returns nothing. Without it the later query would run with no id limit. The existing
        // list is changed in place, or a new list is set on the context if there was none.
        if (idList.isEmpty()) {
            if (qFilters == null) {
                qFilters = new ArrayList<>(1);
                context.setQfilterList(qFilters);
            }
            qFilters.add(QFilter.of("1 != 1"));
            return;
        }
        // Capacity is the current filter count plus one, for example 3 filters give 4, so the id
        // filter fits without the list growing.
        List<QFilter> newFilters = new ArrayList<>(CollectionUtils.isEmpty(qFilters) ? 10 : qFilters.size() + 1);
        if (!CollectionUtils.isEmpty(qFilters)) {
            newFilters.addAll(qFilters);
        }
        // The new list replaces the old one on the context, so the caller's original filter list
        // is left unchanged in this case.
        newFilters.add(new QFilter("id", "in", idList));
        context.setQfilterList(newFilters);
    }

    /**
     * 数据转String
     *
     * @param value
     * @param dateFormat
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static String formatData(Object value, String dateFormat) {
        String valueStr;
        // Dates use the user's format, and BigDecimal uses toPlainString so that, for example,
        // 1E+3 shows as "1000". null becomes an empty string.
        if (value instanceof Date) {
            valueStr = HRDateTimeUtils.format((Date)value, dateFormat);
        } else if (value instanceof BigDecimal) {
            valueStr = ((BigDecimal) value).toPlainString();
        } else {
            valueStr = value == null ? "" : value.toString();
        }
        return valueStr;
    }

    /**
     * 移除ID字段，替换.
     *
     * @param dataPreviewData
     * @param fieldMapList
     */
    private static void formatData(List<Map<String, String>> dataPreviewData, List<Map<String, String>> fieldMapList) {
        //移除ID
        removeId(fieldMapList);
        //替换.
        replaceDot(dataPreviewData, fieldMapList);
    }

    /**
     * 移除字段ID
     *
     * @param fieldMapList
     */
    private static void removeId(List<Map<String, String>> fieldMapList) {
        // Matches are collected first and removed with removeAll afterwards, because removing
        // entries during forEach would change the list while it is being walked.
        List<Map<String, String>> removeList = Lists.newArrayListWithExpectedSize(fieldMapList.size());
        fieldMapList.forEach(fieldMap -> {
            String id = fieldMap.get("id");
            // The same id rule as in getDataPreviewData, so the columns dropped here are exactly
            // the values left out of the rows.
            if ("id".equals(id) || id.endsWith(".id")) {
                removeList.add(fieldMap);
            }
        });
        fieldMapList.removeAll(removeList);
    }

    /**
     * 预览界面不支持 . 需要转成其他
     *
     * @param dataPreviewData
     * @param fieldMapList
     */
    private static void replaceDot(List<Map<String, String>> dataPreviewData, List<Map<String, String>> fieldMapList) {
        // Each row is rebuilt in a new map, then cleared and refilled, because keys cannot be
        // renamed while the same map is being walked; for example "org.name" becomes "org#name".
        dataPreviewData.forEach(dataMap -> {
            Map<String, String> newDataMap = Maps.newHashMapWithExpectedSize(dataMap.size());
            dataMap.forEach((key,value) -> {
                String newKey;
                if (key.contains(".")) {
                    // replaceAll takes a regex, so the dot is escaped to match a literal "." and
                    // not any character.
                    newKey = key.replaceAll("\\.", "#");
                } else {
                    newKey = key;
                }
                newDataMap.put(newKey,value);
            });
            dataMap.clear();
            dataMap.putAll(newDataMap);
        });
        // Column ids are renamed the same way so that each column id still matches its renamed row
        // key.
        fieldMapList.forEach(fieldMap -> {
            String newKey;
            if (fieldMap.get("id").contains(".")) {
                newKey = fieldMap.get("id").replaceAll("\\.", "#");
            } else {
                newKey = fieldMap.get("id");
            }
            fieldMap.put("id", newKey);
        });
    }

}
