/*
 * Runs analysis-object queries by handing them to an external query service class named in the
 * context, instead of reading tables directly. The constructor loads that service by reflection.
 * Each query method then writes paging and summary-batch state into the
 * VirtualEntityQueryParamInfo held by the context and calls the service. It checks that every
 * selected field came back, then adds calculated fields and value conversion before returning. The
 * batch counter lives on that shared param object, so repeated calls on one context keep counting
 * and fail once the count passes 200.
 */
package kd.hr.hbp.business.service.complexobj;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.FieldTransferVirtualMapFunction;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调用外部查询接口的分析对象的查询定义
 */
public class ReportQueryPlanByService extends IReportQueryPlan {

    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanByService.class);

    /**
     * Created once in the constructor; every query, count, dimension and order-field call is
     * delegated to this instance.
     */
    private IVirtualEntityService virtualEntityService;

    public ReportQueryPlanByService(HRComplexObjContext context) {
        super(context);
        initVirtualEntityService(context);
    }

    /**
     * Both parameter checks throw the same message. The named class must implement
     * IVirtualEntityService and have a public no-argument constructor.
     */
    private void initVirtualEntityService(HRComplexObjContext context) {
        if (!context.getVirtualEntity()) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询参数错误。", "ReportQueryPlanByService_0", "hrmp-hbp-business", new Object[0]));
        }
        String virtualEntityQueryService = context.getVirtualEntityQueryService();
        if (context.getVirtualEntityQueryParamInfo() == null || HRStringUtils.isEmpty(virtualEntityQueryService)) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询参数错误。", "ReportQueryPlanByService_0", "hrmp-hbp-business", new Object[0]));
        }
        try {
            // Any reflection failure, including a ClassCastException when the class does not
            // implement the interface, lands in the catch below. It is logged and rethrown as a
            // KDBizException.
            this.virtualEntityService = (IVirtualEntityService) Class.forName(virtualEntityQueryService).newInstance();
        } catch (Exception e) {
            LOGGER.error("VirtualEntity Query Param error:",e);
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务类错误。", "ReportQueryPlanByService_1", "hrmp-hbp-business", new Object[0]));
        }
    }

    @Override
    public DataSet queryDataSet() {
        long startTime = System.currentTimeMillis();
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = getContext().getVirtualEntityQueryParamInfo();
        // Clamping writes back into the shared param object, so later calls on the same context
        // also see 0 instead of the negative start.
        if (virtualEntityQueryParamInfo.getStart() < 0) {
            virtualEntityQueryParamInfo.setStart(0);
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet param {}",virtualEntityQueryParamInfo);
        SummaryQueryParamInfo summaryQueryParamInfo = virtualEntityQueryParamInfo.getSummaryQueryParamInfo();
        // Only the first call builds a fresh summary object. Every later call on the same param
        // object adds one to the stored batch number, so the counter records how many times this
        // context has asked the service.
        if (summaryQueryParamInfo == null) {
            summaryQueryParamInfo = new SummaryQueryParamInfo(false, 0, false);
        } else {
            summaryQueryParamInfo.setSummaryQueryBatchNo(summaryQueryParamInfo.getSummaryQueryBatchNo() + 1);
        }
        // 查询批次上限200次
        if (summaryQueryParamInfo.getSummaryQueryBatchNo() > 200) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务批次超过200错误。", "ReportQueryPlanByService_5", "hrmp-hbp-business", new Object[0]));
        }
        virtualEntityQueryParamInfo.setSummaryQueryParamInfo(summaryQueryParamInfo);
        // The unpaged path always uses getTotalRow, whatever the query mode. The result carries
        // both the data set and an all-data flag.
        TotalRowValueInfo totalRowValueInfo = this.virtualEntityService.getTotalRow(virtualEntityQueryParamInfo);
        LOGGER.info("ReportQueryPlanByService queryDataSet elapsed time：{}",(System.currentTimeMillis()- startTime));
        if (totalRowValueInfo == null || totalRowValueInfo.getDataSet() == null) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务返回数据错误。", "ReportQueryPlanByService_2", "hrmp-hbp-business", new Object[0]));
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet response title {}",Arrays.toString(totalRowValueInfo.getDataSet().getRowMeta().getFields()));
        // The flag is stored on the shared summary object, where the next call and the caller can
        // read it.
        virtualEntityQueryParamInfo.getSummaryQueryParamInfo().setAllData(totalRowValueInfo.isAllData());
        // 校验返回参是否符合接口定义
        Set<String> queryFieldSet = virtualEntityQueryParamInfo.getSelectedFieldInfoList()
                .stream()
                .map(VirtualFieldInfo::getNumber)
                .collect(Collectors.toSet());
        // Only the presence of field names is checked. Extra returned fields are allowed, and
        // field types are not compared.
        checkDataSet(queryFieldSet, totalRowValueInfo.getDataSet());
        // 返回的DateSet进行基础操作后返回
        return fillFunctionField(totalRowValueInfo.getDataSet());
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = getContext().getVirtualEntityQueryParamInfo();
        // The limit is stored unchanged, while start is clamped below.
        virtualEntityQueryParamInfo.setLimit(limit);
        if (start < 0) {
            start = 0;
        }
        virtualEntityQueryParamInfo.setStart(start);
        LOGGER.info("ReportQueryPlanByService queryDataSet param {}",virtualEntityQueryParamInfo);
        long startTime = System.currentTimeMillis();
        DataSet dataSet = null;
        // Query mode "1" takes the detail path, which never touches the batch counter. Every other
        // mode takes the summary path, with the same increment and 200 limit as queryDataSet().
        if ("1".equals(getContext().getQueryMode())) {
            dataSet = this.virtualEntityService.getDetailReportData(virtualEntityQueryParamInfo);
        } else {
            SummaryQueryParamInfo summaryQueryParamInfo = virtualEntityQueryParamInfo.getSummaryQueryParamInfo();
            if (summaryQueryParamInfo == null) {
                summaryQueryParamInfo = new SummaryQueryParamInfo(false, 0, false);
            } else {
                summaryQueryParamInfo.setSummaryQueryBatchNo(summaryQueryParamInfo.getSummaryQueryBatchNo() + 1);
            }
            virtualEntityQueryParamInfo.setSummaryQueryParamInfo(summaryQueryParamInfo);
            // 查询批次上限200次
            if (summaryQueryParamInfo.getSummaryQueryBatchNo() > 200) {
                throw new KDBizException(ResManager.loadKDString("虚实体查询服务批次超过200错误。", "ReportQueryPlanByService_5", "hrmp-hbp-business", new Object[0]));
            }
            SummaryQueryResultInfo summaryQueryResultInfo = this.virtualEntityService.getSummaryReportData(virtualEntityQueryParamInfo);
            if (summaryQueryResultInfo == null) {
                throw new KDBizException(ResManager.loadKDString("虚实体查询服务返回数据错误。", "ReportQueryPlanByService_2", "hrmp-hbp-business", new Object[0]));
            }
            // The all-data flag is written back only after the batch check has passed and the
            // service has answered.
            virtualEntityQueryParamInfo.getSummaryQueryParamInfo().setAllData(summaryQueryResultInfo.isAllData());
            dataSet = summaryQueryResultInfo.getDataSet();
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet elapsed time：{}",(System.currentTimeMillis()- startTime));
        if (dataSet == null) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务返回数据错误。", "ReportQueryPlanByService_2", "hrmp-hbp-business", new Object[0]));
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet response title {}",Arrays.toString(dataSet.getRowMeta().getFields()));
        Set<String> queryFieldSet = virtualEntityQueryParamInfo.getSelectedFieldInfoList()
                .stream()
                .map(VirtualFieldInfo::getNumber)
                .collect(Collectors.toSet());
        checkDataSet(queryFieldSet, dataSet);
        // 返回的DateSet进行基础操作后返回
        return fillFunctionField(dataSet);
    }

    /**
     * The first missing field found in set iteration order is reported. When several are missing,
     * which one appears in the message is not fixed.
     */
    private void checkDataSet(Set<String> shouldExistsField, DataSet dataSet) {
        // 校验返回字段是否存在
        List<String> dataSetFields = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        for (String field : shouldExistsField) {
            if (!dataSetFields.contains(field)) {
                throw new KDBizException(String.format(ResManager.loadKDString("虚实体查询接口返回参数缺少:%s。", "ReportQueryPlanByService_3", "hrmp-hbp-business", new Object[0]), field));
            }
        }
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        // Try-with-resources closes the data set once all rows have been copied into maps, so
        // callers get plain maps and no open resource.
        try (DataSet dataSet = queryDataSet()) {
            return dataSetToListMap(dataSet);
        }
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        try (DataSet dataSet = queryDataSet(start, limit)) {
            return dataSetToListMap(dataSet);
        }
    }

    @Override
    public long queryDataCount(int start, int limit) {
        // Start and limit are written unchanged, without the clamping of negative start that the
        // data set methods apply. They overwrite the shared paging values.
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = getContext().getVirtualEntityQueryParamInfo();
        virtualEntityQueryParamInfo.setStart(start);
        virtualEntityQueryParamInfo.setLimit(limit);
        return this.virtualEntityService.getTotalCount(virtualEntityQueryParamInfo);
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = getContext().getVirtualEntityQueryParamInfo();
        long startTime = System.currentTimeMillis();
        // Each inner list is one combination of column-dimension values, matched by position to
        // getColumnDimensionList().
        List<List<DimensionValueInfo>> dimensionDatas = this.virtualEntityService.getSummaryReportColumnDimensionData(virtualEntityQueryParamInfo);
        LOGGER.info("ReportQueryPlanByService getSummaryReportColumnDimensionData elapsed time：{}",(System.currentTimeMillis()- startTime));
        List<VirtualFieldInfo> columnDimensionList = virtualEntityQueryParamInfo.getColumnDimensionList();
        checkDimensionDatas(dimensionDatas, columnDimensionList);
        // Only sort fields with user-defined ordering are flagged. A dimension is flagged when its
        // field number equals one of these aliases.
        Set<String> sortFieldAliasSet = getContext().getSortFieldInfoList()
                .stream()
                .filter(sortFieldInfo -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord()))
                .map(SortFieldInfo::getFieldAlias)
                .collect(Collectors.toSet());
        List<Map<String, DimensionData>> rstData = new ArrayList<>(dimensionDatas.size());
        for (List<DimensionValueInfo> dimensionData : dimensionDatas) {
            Map<String, DimensionData> data = new HashMap<>(columnDimensionList.size());
            for (int index = 0; index < columnDimensionList.size(); index++) {
                VirtualFieldInfo virtualFieldInfo = columnDimensionList.get(index);
                // Position pairs value with field. For columns [a, b] and a row [x, y], the map
                // becomes {a: x, b: y}. checkDimensionDatas has already ensured every row has
                // exactly as many values as there are columns.
                DimensionValueInfo dimensionValueInfo = dimensionData.get(index);
                String number = virtualFieldInfo.getNumber();
                data.put(number, new DimensionData(
                                dimensionValueInfo.getId(),
                                dimensionValueInfo.getName(),
                                sortFieldAliasSet.contains(number),
                                dimensionValueInfo.getReferToOrderValue()));
            }
            rstData.add(data);
        }
        // 非透传文本、基础资料value转换
        if (!getContext().isTransferField()) {
            dataTypeConvert(columnDimensionList, rstData);
        }
        return rstData;
    }

    @Override
    public List<OrderField> getOrderFields() {
        // Order fields come entirely from the external service; the context's sort settings are
        // not consulted here.
        return this.virtualEntityService.getOrderFields();
    }

    /**
     * 基础资料、文本数据类型转换
     *
     * @param columnDimensionList 列维度字段
     * @param listDB 维度数据
     */
    protected void dataTypeConvert(List<VirtualFieldInfo> columnDimensionList, List<Map<String, DimensionData>> listDB) {
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        TimeZone timeZone = KDDateUtils.getTimeZone();
        for (VirtualFieldInfo virtualFieldInfo : columnDimensionList) {
            // Only common fields with a non-blank field path are converted. Other dimensions keep
            // the value the service returned.
            if (!virtualFieldInfo.isCommonField() || StringUtils.isBlank(virtualFieldInfo.getFieldPath())) {
                continue;
            }
            String fullPath = virtualFieldInfo.getFieldPath();
            // The property is resolved once per field and reused for every row.
            DynamicProperty property = propParseUtil.getVirtDynamicProperty(fullPath);
            for (Map<String, DimensionData> map : listDB) {
                DimensionData dimensionData = map.get(virtualFieldInfo.getNumber());
                // In the maps built by queryDimensionData, every row holds an entry for each
                // column number, so this lookup finds a value there.
                Object entityVal = QueryEntityUtil.getEntityProp(property, dimensionData.getValue(), timeZone, getContext());
                dimensionData.setValue(entityVal);
                map.put(virtualFieldInfo.getNumber(), dimensionData);
            }
        }
    }

    /**
     * One row of the wrong length aborts the whole dimension query. The column list and the
     * offending row are logged first.
     */
    private void checkDimensionDatas(List<List<DimensionValueInfo>> dimensionDatas, List<VirtualFieldInfo> columnDimensionList) {
        for (List<DimensionValueInfo> dimensionData : dimensionDatas) {
            if (dimensionData.size() != columnDimensionList.size()) {
                LOGGER.error("getSummaryReportColumnDimensionData column:{},data:{}", columnDimensionList, dimensionData);
                throw new KDBizException(ResManager.loadKDString("虚实体维度数据查询出错。", "ReportQueryPlanByService_4", "hrmp-hbp-business", new Object[0]));

            }
        }
    }

    private DataSet fillFunctionField(DataSet dataSet) {
        // Every field whose type is not "1" is treated as a calculated field that must be added to
        // the returned rows.
        List<HRComplexObjFieldInfo> calFieldList = getContext().getComplexObjFieldInfoList()
                .stream()
                .filter(af -> !af.getFieldType().equals("1"))
                .collect(Collectors.toList());
        // 查询的主实体标识
        String mainEntityNumber = getContext().getEntityNumber();
        // 获取关联关系的主实体和关联实体
        Map<String, String> relEntityMap = getContext().getJoinRelationList()
                .stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityNumber
                        , HRComplexObjJoinRelation::getRelEntityAlias
                        , (key1, key2) -> key2));
        if (CollectionUtils.isNotEmpty(calFieldList)) {
            // Each calculated field gets its own map stage, built with the row meta of the current
            // data set. A later field therefore sees the columns added by earlier stages.
            for (HRComplexObjFieldInfo hrComplexObjFieldInfo : calFieldList) {
                List<HRComplexObjFieldInfo> tmpList = new ArrayList<>();
                tmpList.add(hrComplexObjFieldInfo);
                dataSet = dataSet.map(new CalculateFieldMap(tmpList,
                        dataSet.getRowMeta(),
                        mainEntityNumber,
                        relEntityMap,
                        getContext().getComplexObjFieldInfoList(),
                        getContext()));
            }
        }
        // 若为转换字段，则不需要转换为虚字段和值字段
        if (!getContext().isTransferField()) {
            // Conversion runs after all calculated fields, so it receives their columns too.
            dataSet = dataSet.map(new FieldTransferVirtualMapFunction(dataSet.getRowMeta(), getContext()));
        }
        dataSet = dataSet.copy();
        return dataSet;
    }

    private List<Map<String, Object>> dataSetToListMap(DataSet dataSet) {
        // Rows are read once by iteration. Each becomes a map with one entry for every field name
        // in the row meta, including null values.
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row rs = dataSet.next();
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (String fieldName : fieldNames) {
                Object val = rs.get(fieldName);
                resultMap.put(fieldName, val);
            }
            resultList.add(resultMap);
        }
        return resultList;
    }
}
