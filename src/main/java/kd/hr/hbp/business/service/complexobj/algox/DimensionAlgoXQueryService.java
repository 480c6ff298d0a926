/*
 * Builds dimension (group-by) queries as AlgoX dataset pipelines. The pipeline loads the main
 * entity's dimension columns, joins each related entity that carries dimension fields, and adds
 * transferred, calculated and plugin fields. It then filters, collapses rows to distinct dimension
 * values, and finally sorts and caps the rows for paging. query4DimDataSet is the entry point.
 * When the request has a single date-split group field, it skips the pipeline and returns an
 * in-memory list of all values for that split type. Paging bounds live on the shared algoxParser,
 * and addDimTopDataSetX resets them to -1 so that later stages do not page again.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.func.DimCalculateMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.DimDistinctReduceFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.DimPagingFilterMap;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.plugin.QueryPluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DimensionAlgoXQueryService extends AlgoXQueryService {

    private static final Log LOGGER = LogFactory.getLog(DimensionAlgoXQueryService.class);

    @ExcludeFromJacocoGeneratedReport
    public DimensionAlgoXQueryService(HRComplexObjContext context) {
        super(context);
        LOGGER.info("DimensionAlgoXQueryService_create_partition_{}", context.getPartitions());
        LOGGER.info("DimensionAlgoXQueryService_create_orderPartition_{}",
            context.getOrderPartitions());
    }

    /**
     * 返回全量数据集
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public DataSetX query4DataSetX(int start, int limit) {
        // 校验分页参数
        checkPagingParam(start, limit);
        // 此处不分页，直接返回dataSetX结果集
        return super.query4DataSetX(dataSetX -> dataSetX, false);
    }

    /**
     * Checks the page size, then runs the unpaged dataSetX through the four-argument overload with
     * -1/-1 so no further paging is applied; dimension fields are mapped to their final names by
     * default.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public DataSet query4DataSet(int start, int limit) {
        checkPagingParam(start, limit);
        // start and limit only feed the check; query4DataSetX returns the whole result regardless
        // of them.
        DataSetX dataSetX = query4DataSetX(start, limit);
        // 维度字段查询，默认true
        return query4DataSet(dataSetX, -1, -1, true);
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public DataSet query4DataSet(int start, int limit, boolean mappingField) {
        // Same as the two-argument variant, except the caller decides whether field names are
        // mapped.
        checkPagingParam(start, limit);
        DataSetX dataSetX = query4DataSetX(start, limit);
        return query4DataSet(dataSetX, -1, -1, mappingField);
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        checkPagingParam(start, limit);
        // The paging arguments are checked here and again inside query4DataSet, and the executed
        // dataset is converted into a list of row maps.
        return getDataSetMaps(query4DataSet(start, limit));
    }

    /**
     * 维度查询
     *
     * @return 维度查询结果集,每次分页返回dataset,每次都必须重新执行dataSetX
     */
    @ExcludeFromJacocoGeneratedReport
    public DataSet query4DimDataSet(boolean mappingField) {
        // 如果是日期类型的单维度查询，则在此情况进行优化
        if (isOnlyDataSplitDimQuery()) {
            LOGGER.info("query4DimDataSet_OnlyDataSplitDimQuery");
            // Shortcut path: no entity is read, and the result is generated from the date split
            // type alone.
            return getDateSpiltDimQuery(mappingField);
        } else {
            LOGGER.info("query4DimDataSet_notOnlyDataSplitDimQuery");
            // false selects the non-count pipeline, so dimension ordering is applied before the
            // row cap.
            DataSetX dimDataSetX = query4DimDataSetX(false);
            // 不分页不校验
            return query4DataSet(dimDataSetX, -1, -1, mappingField);
        }
    }

    /**
     * Runs only when both start and limit are non-negative. Because addDimTopDataSetX sets them to
     * -1, this filter is skipped for any pipeline that already went through that step.
     * Single-parallel mode is switched on just for the paging filter and switched off after it.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    protected DataSetX addTopDataSetX(DataSetX mainDataSetX) {
        int start = algoxParser.getStart();
        int limit = algoxParser.getLimit();
        // 维度分页。过滤分页数据字段的主键数据行
        if (start >= 0 && limit >= 0) {
            mainDataSetX.setSingleParallel(true);
            List<String> dimDistinctAlgoXAliasArr = algoxParser.getDimDistinctAlgoXAliasArr();
            LOGGER.info("addTopDataSetX_getDimDistinctAlgoXAliasArr_size_{}",
                dimDistinctAlgoXAliasArr.size());
            LOGGER.info("addTopDataSetX_getDimDistinctAlgoXAliasArr_{}",
                dimDistinctAlgoXAliasArr);
            // DimPagingFilterMap receives the bounds, the distinct dimension aliases and the row
            // meta taken before filtering.
            mainDataSetX = mainDataSetX
                .filter(new DimPagingFilterMap(start, limit, dimDistinctAlgoXAliasArr,
                    mainDataSetX.getRowMeta()));
            mainDataSetX.setSingleParallel(false);
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSetX addDimDistinct(DataSetX mainDataSetX) {
        // Every dimension alias becomes a group key, so rows that share all dimension values land
        // in one group. Each group is handed to DimDistinctReduceFunction together with the order
        // fields.
        List<String> distinctFieldList = algoxParser.getDimDistinctAlgoXAliasArr();
        LOGGER.info("addDimDistinct_field_count_{}", distinctFieldList.size());
        LOGGER.info("addDimDistinct_field_{}", String.valueOf(distinctFieldList));
        // 按维度字段分组去重
        mainDataSetX =
            mainDataSetX.groupBy(distinctFieldList.toArray(new String[0]))
                .reduceGroup(
                    new DimDistinctReduceFunction(mainDataSetX.getRowMeta(), getOrderFields()));
        return mainDataSetX;
    }

    /**
     * 创建主实体维度数据集，并依次关联含维度字段的关联实体
     *
     * @return 关联后的维度数据集
     */
    @ExcludeFromJacocoGeneratedReport
    private DataSetX createDimRelationDataSetX() {
        // Joins are applied in list order, and each join's output becomes the left side of the
        // next. A null or empty list leaves only the main entity's dimension columns.
        DataSetX dimMainDataSetX = createDimMainDataSetX();
        // 获取含维度字段的关联实体关系
        List<HRComplexObjJoinRelation> hasDimFieldRelEntityAliasList =
            algoxParser.getHasDimFieldRelEntityAliasList();
        if (!CollectionUtils.isEmpty(hasDimFieldRelEntityAliasList)) {
            for (HRComplexObjJoinRelation joinRelation : hasDimFieldRelEntityAliasList) {
                dimMainDataSetX = createJoinDimDataSetX(dimMainDataSetX, joinRelation);
            }
        }
        return dimMainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    private DataSetX createDimMainDataSetX() {
        String mainEntityNumber = context.getEntityNumber();
        RowMeta mainDimRowMeta = algoxParser.getMainDimRowMeta();
        String mainSelectFieldStr = algoxParser.getSelectFieldStr(mainDimRowMeta);
        List<QFilter> mainQFilterList = algoxParser.getMainEntityFilterList();
        // Runs on the filter list before it is copied into the array given to OrmInput.
        checkIfAddOnFilter(mainQFilterList, 0, JoinType.RIGHT);
        // The input key is ALGO_KEY followed by the entity number, and only the columns in the
        // main dimension row meta are selected.
        DataSetX dimMainDataSetX =
            getSession().fromInput(new OrmInput(ALGO_KEY + mainEntityNumber, mainEntityNumber,
                mainSelectFieldStr, mainQFilterList.toArray(new QFilter[0]), mainDimRowMeta));
        LOGGER.info("createDimMainDataSetX_entityNumber_{},qFilter_{}",
            mainEntityNumber, mainQFilterList);
        // 主实体表字段名改为字段别名
        return addDimFieldAliasChangeDataSetX(dimMainDataSetX);
    }

    @ExcludeFromJacocoGeneratedReport
    private DataSetX createJoinDimDataSetX(DataSetX mainDataSetX,
        HRComplexObjJoinRelation joinRelation) {
        String relEntityAlias = joinRelation.getRelEntityAlias();
        // Uses the related entity's dimension row meta, so only its dimension columns are loaded
        // for the join.
        RowMeta relDimRowMeta = algoxParser.getRelDimRowMeta(relEntityAlias);
        return createJoinDataSetX(mainDataSetX, joinRelation, relDimRowMeta);
    }

    @ExcludeFromJacocoGeneratedReport
    private DataSetX addDimCalculateField(DataSetX mainDataSetX) {
        List<Field> calculateFieldList = algoxParser.getDimCalculateFieldList();
        // An empty list leaves the dataset untouched.
        if (!calculateFieldList.isEmpty()) {
            // The new columns are added with all-null values, since the array is freshly
            // allocated. The map then fills them in. Its row meta is read after addFields, so it
            // already includes the added columns.
            mainDataSetX =
                mainDataSetX.addFields(calculateFieldList.toArray(new Field[0]),
                    new Object[calculateFieldList.size()]);
            mainDataSetX = mainDataSetX.map(new DimCalculateMapFunction(mainDataSetX.getRowMeta(),
                algoxParser, context));
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    private DataSetX addDimPluginField(DataSetX mainDataSetX) {
        List<AlgoXFieldInfo> dimPluginFieldInfoList = algoxParser.getDimPluginFieldInfoList();
        // One map per plugin field. The row meta is re-read on each pass, so each plugin function
        // sees the columns added by earlier ones.
        for (AlgoXFieldInfo pluginFieldInfo : dimPluginFieldInfoList) {
            // map出插件字段
            mainDataSetX = mainDataSetX
                .map(QueryPluginFieldService.getPluginFieldAlgoXFunction(context,
                    mainDataSetX.getRowMeta(),
                    pluginFieldInfo.getFieldInfo()));
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSetX addDimFieldAliasChangeDataSetX(DataSetX mainDataSetX) {
        // Renames the Field objects of the row meta in place to their aliases and returns the same
        // dataset instance; later stages address columns by alias.
        RowMeta rowMeta = mainDataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            field.setName(field.getAlias());
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSetX addDimTopDataSetX(DataSetX mainDataSetX) {
        // Keeps only the first start + limit rows. For example, start 20 and limit 10 give
        // top(30); the leading 20 rows are not dropped here.
        int start = algoxParser.getStart();
        int limit = algoxParser.getLimit();
        // 整排序后，分页取数据
        if (start >= 0 && limit >= 0) {
            mainDataSetX = mainDataSetX.top(start + limit);
        }
        // 维度分页不需要再分页了
        algoxParser.setStart(-1);
        algoxParser.setLimit(-1);
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    private DataSetX addDimOrderBy(DataSetX mainDataSetX) {
        String[] orderByArr = algoxParser.getDimOrderByStrArr();
        // Sorts only when ordering is enabled and at least one order expression exists. The
        // custom-type ordering step runs before the plain orderBy.
        if (context.isOrder() && orderByArr != null && orderByArr.length > 0) {
            // 自定义类型字段排序
            mainDataSetX = addCustomOrderBy(mainDataSetX);
            LOGGER.info("order_by_{}", Arrays.toString(orderByArr));
            mainDataSetX = mainDataSetX.orderBy(orderByArr);
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public long queryDataCount(int start, int limit) {
        // Count mode skips ordering, because only the number of rows matters, and then hands the
        // capped pipeline to getCount with the caller's bounds.
        DataSetX mainDataSetX = query4DimDataSetX(true);
        return getCount(mainDataSetX, start, limit);
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSetX query4DimDataSetX(boolean isCount) {
        // The stage order matters. The where filter comes after calculated and plugin fields so it
        // can reference them. Distinct follows the transfers so it groups on final values. The cap
        // comes last so it counts distinct rows.
        DataSetX dimMainDataSetX = createDimRelationDataSetX();
        dimMainDataSetX = addFieldTransferDataSetX(dimMainDataSetX);
        dimMainDataSetX = addDimCalculateField(dimMainDataSetX);
        dimMainDataSetX = addDimPluginField(dimMainDataSetX);
        dimMainDataSetX = addWhereFilter(dimMainDataSetX);
        dimMainDataSetX = addTransferDataSetX(dimMainDataSetX);
        dimMainDataSetX = addDimDistinct(dimMainDataSetX);
        if (isCount) {
            String primaryAlias = algoxParser.getPrimaryAlias(context.getEntityNumber());
            int index = dimMainDataSetX.getRowMeta().getFieldIndex(primaryAlias, false);
            // 分页查询主key不存在的情况。直接给1,反正是要分组计算count的
            if (index == -1) {
                // After distinct grouping the primary key column may be absent. It is added as a
                // constant 1 under the primary alias, so every row carries a value there for
                // counting.
                dimMainDataSetX = dimMainDataSetX.addFields(
                    new Field[] {new Field(primaryAlias, DataType.BigDecimalType)},
                    new Object[] {BigDecimal.ONE});
            }
        } else {
            dimMainDataSetX = addDimOrderBy(dimMainDataSetX);
        }
        // 加上分页顺序
        dimMainDataSetX = addDimTopDataSetX(dimMainDataSetX);
        return dimMainDataSetX;
    }

    /**
     * 如果此次请求只有一个分组字段，判断该字段是否和日期相关，和日期相关则单独处理，用于提速
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean isOnlyDataSplitDimQuery() {
        // True only when a non-empty split type is found and it is one of
        // DateTransUtils.QUICK_SHOW_ALL_VALUE_SPLIT_TYPE.
        String type = getOnlyDateSplitDimType();
        if (HRStringUtils.isEmpty(type)) {
            return false;
        }

        return DateTransUtils.QUICK_SHOW_ALL_VALUE_SPLIT_TYPE.contains(type);
    }

    /**
     * 如果此次请求只有一个分组字段，判断该字段是否和日期相关，和日期相关，返回字段的类型
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getOnlyDateSplitDimType() {
        // Requires exactly one group field. The sort list may be null; otherwise it must hold
        // exactly one entry, so an empty sort list also yields null.
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        if (groupFieldList == null || groupFieldList.size() != 1 ||
            (sortFieldInfoList != null && sortFieldInfoList.size() != 1)) {
            return null;
        }
        HRComplexObjFieldInfo fieldInfo = groupFieldList.get(0);
        String alias = fieldInfo.getAlias();
        if (sortFieldInfoList != null) {
            SortFieldInfo sortFieldInfo = sortFieldInfoList.get(0);
            // With a single sort field, it must sort on the group field itself; otherwise the
            // shortcut is not used.
            if (!sortFieldInfo.getFieldAlias().equals(alias)) {
                return null;
            }
        }
        // 根据规则，带！应该就是日期，具体再看类型，所以先判断是否包含！，如果含有，再解析类型
        if (alias.contains("!")) {
            // Returns the segment after the first "!". For example, alias "x!y" yields "y".
            String[] split = alias.split("!");
            return split[1];
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSet getDateSpiltDimQuery(boolean mappingField) {

        // Builds a one-column string dataset with one row per value from
        // DateTransUtils.getAllDate, in the returned order, whether or not any stored row has that
        // value.
        String splitDimType = getOnlyDateSplitDimType();
        List<String> allDate = DateTransUtils.getAllDate(splitDimType);
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        HRComplexObjFieldInfo fieldInfo = groupFieldList.get(0);
        String alias = fieldInfo.getAlias();
        if (!mappingField) {
            // Without mapping, the column keeps the internal AlgoX alias form produced by
            // replaceAlgoxAlias.
            alias = AlgoXFieldInfo.replaceAlgoxAlias(alias);
        }
        RowMeta rowMeta = new RowMeta(new Field[] {
            new Field(alias, DateType.StringType)
        });
        DataSetBuilder dataSetBuilder =
            Algo.create("DateSpiltDimQuery").createDataSetBuilder(rowMeta);
        for (String date : allDate) {
            dataSetBuilder.append(new Object[] {
                date
            });
        }
        return dataSetBuilder.build();
    }

}
