/*
 * Builds and runs an AlgoX query for an HR complex object. The main entity and each related entity
 * are read through ORM inputs and joined in the order the parser lists them. A fixed chain of
 * steps then maps transferred fields, adds plugin and calculated fields, applies the cross-entity
 * where filter, converts values, removes duplicates, sorts and cuts the rows to a top count. The
 * parser supplies every row meta, filter, alias and ON pair, the paging parser adds per-entity
 * paging filters, and the shared partition supplies per-entity start and limit. Rows leave the
 * lazy DataSetX pipeline only through the output helper, which turns it into a DataSet that can be
 * sliced, renamed to select aliases, turned into maps or counted. Each public query call rebuilds
 * the whole pipeline from the context.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.algox.constants.AlgoXConstants;
import kd.hr.hbp.business.service.complexobj.algox.func.AlgoXFieldTransferMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.CalculateMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.CustomOrderMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.JoinDataSetRowMetaFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.TransferFieldValueMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.SelectFieldMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXInputParam;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXPagingOptimizeParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.complexobj.plugin.QueryPluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds one context, parser, output helper and partition per instance; the query methods only read
 * these fields, so one instance can serve repeated queries over the same context.
 */
@ExcludeFromJacocoGeneratedReport
public class AlgoXQueryService implements IAlgoXQueryService, AlgoXConstants {

    private static final Log LOGGER = LogFactory.getLog(AlgoXQueryService.class);

    protected AlgoXParser algoxParser;
    protected HRComplexObjContext context;
    protected AlgoxOutputHelper algoxOutputHelper;
    /**
     * This is the same object the constructor hands to the paging parser, so the per-entity start
     * and limit read when inputs are created come from the object that parser was given.
     */
    protected Partition partition;
    protected AlgoXPagingOptimizeParser algoXPagingOptimizeParser;

    /**
     * Takes an already built parser; otherwise it does the same as the public constructor. The
     * parser must be assigned before the partition is made, because the partition reads the real
     * main entity number and alias from it.
     */
    protected AlgoXQueryService(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        this.algoxOutputHelper = new AlgoxOutputHelper(context.getAlgoxJobKey());
        this.partition = new Partition(this.algoxParser.getRealMainEntityNumber(),this.algoxParser.getRealMainEntityAlias(), -1, -1);
        this.algoXPagingOptimizeParser = new AlgoXPagingOptimizeParser(this.context, this.algoxParser, this.partition);
    }

    /**
     * Builds the parser from the context. The output helper is keyed by the context's job key and
     * provides the session that every DataSetX here is created from.
     */
    public AlgoXQueryService(HRComplexObjContext context) {
        this.context = context;
        this.algoxParser = new AlgoXParser(context);
        this.algoxOutputHelper = new AlgoxOutputHelper(context.getAlgoxJobKey());
        this.partition = new Partition(this.algoxParser.getRealMainEntityNumber(),this.algoxParser.getRealMainEntityAlias(), -1, -1);
        this.algoXPagingOptimizeParser = new AlgoXPagingOptimizeParser(this.context, this.algoxParser, this.partition);
    }

    /**
     * Runs the full, non-count pipeline with an identity hook, so no extra step is inserted
     * between value conversion and distinct.
     */
    @Override
    public DataSetX query4DataSetX() {
        return query4DataSetX(dataSetX -> dataSetX, false);
    }

    /**
     * Materializes the full pipeline into a paged DataSet with select-alias renaming off, then
     * wraps it back into a DataSetX of the same session so callers can keep chaining AlgoX steps.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSetX query4DataSetX(int start, int limit) {
        checkPagingParam(start, limit);
        DataSet dataSet = query4DataSet(start, limit, false);
        return getSession().fromInput(new DataSetInput(dataSet));
    }

    /**
     * Works like the method above but on a DataSetX the caller built. The paging values are not
     * checked here, and negative values return every row.
     */
    @ExcludeFromJacocoGeneratedReport
    public DataSetX query4DataSetX(DataSetX dataSetX, int start, int limit) {
        DataSet dataSet = query4DataSet(dataSetX, start, limit, false);
        return getSession().fromInput(new DataSetInput(dataSet));
    }

    /**
     * Each map step is built on the row meta the previous steps left, so later steps see the
     * columns that earlier ones added, and the where filter comes after all derived columns exist.
     * Counting skips value conversion, the hook, distinct and ordering. Top still applies, so a
     * count uses the same row cap as a result query.
     */
    protected DataSetX query4DataSetX(Function<DataSetX, DataSetX> func, boolean isCount) {
        DataSetX mainDataSetX = createRelationDataSetX();
        // 映射字段
        mainDataSetX = addFieldTransferDataSetX(mainDataSetX);
        //计算插件
        mainDataSetX = addPluginField(mainDataSetX);
        //计算
        mainDataSetX = addCalculateField(mainDataSetX);

        // Printing forces the pipeline to run at this point and replaces it with a DataSetX over
        // the materialized rows; see printDataSetX.
        if (context.isPrintDetail()) {
            mainDataSetX = printDataSetX(mainDataSetX, "detail");
        }

        //where过滤
        mainDataSetX = addWhereFilter(mainDataSetX);

        if (context.isPrintDetail()) {
            mainDataSetX = printDataSetX(mainDataSetX, "filter");
        }
        // The hook runs after conversion but before distinct and ordering, so it sees converted
        // values and whatever it adds is visible to those later steps.
        if (!isCount) {
            // 转换后端数据
            mainDataSetX = addTransferDataSetX(mainDataSetX);
            mainDataSetX = func.apply(mainDataSetX);

            //去重distinct
            mainDataSetX = addDistinct(mainDataSetX);

            //排序
            mainDataSetX = addOrderBy(mainDataSetX);
        }

        //分页
        mainDataSetX = addTopDataSetX(mainDataSetX);

        return mainDataSetX;
    }

    /**
     * Starts from the main entity and folds in each related entity in the parser's list order.
     * Each join takes the result of the previous one as its left side, so the list order is the
     * join order. An empty list yields the main entity alone.
     */
    protected DataSetX createRelationDataSetX() {
        // 主表
        DataSetX mainDataSetX = createMainDataSetX();
        List<HRComplexObjJoinRelation> hasFieldRelEntityAliasList = algoxParser.getHasFieldRelEntityAliasList();
        if (CollectionUtils.isEmpty(hasFieldRelEntityAliasList)) {
            return mainDataSetX;
        }
        for (HRComplexObjJoinRelation joinRelation : hasFieldRelEntityAliasList) {
            mainDataSetX = createJoinDataSetX(mainDataSetX, joinRelation);
        }
        return mainDataSetX;
    }

    /**
     * Maps columns to select aliases by default.
     */
    @Override
    public DataSet query4DataSet() {
        return query4DataSet(true);
    }

    @Override
    public DataSet query4DataSet(boolean mappingField) {
        DataSetX mainDataSetX = query4DataSetX();
        return query4DataSet(mainDataSetX, mappingField);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet query4DataSet(int start, int limit) {
        checkPagingParam(start, limit);
        return query4DataSet(start, limit, true);
    }

    @Override
    public DataSet query4DataSet(int start, int limit, boolean mappingField) {
        checkPagingParam(start, limit);
        DataSetX mainDataSetX = query4DataSetX();
        return query4DataSet(mainDataSetX, start, limit, mappingField);
    }

    protected DataSet query4DataSet(DataSetX dataSetX, boolean mappingField) {
        return query4DataSet(dataSetX, -1, -1, mappingField);
    }

    /**
     * The DataSet from the output helper belongs to this method. When paging applies, the slice
     * from range is returned and the full set is closed; otherwise the full set itself is returned
     * and the caller must close it. Paging applies only for start >= 0 and limit > 0, so (-1, -1)
     * or (0, 0) return all rows.
     */
    protected DataSet query4DataSet(DataSetX dataSetX, int start, int limit, boolean mappingField) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("[repCalculate-AlgoX] query4DataSet algoXJobKey:{}, param[start:{}, limit:{}]", context.getAlgoxJobKey(), start, limit);
        DataSet dataSetAll = algoxOutputHelper.dataSetOutput(dataSetX);
        DataSet dataSet = null;
        if (start >= 0 && limit > 0) {
            dataSet = dataSetAll.range(start, limit);
            dataSetAll.close();
        } else {
            dataSet = dataSetAll;
        }
        // Renaming is applied to the set being returned, after any slicing.
        if (mappingField) {
            dataSet = convertSelectField(dataSet);
        }
        long calculateTime = System.currentTimeMillis();
        LOGGER.info("[repCalculate-AlgoX] query4DataSet algoXJobKey:{}, elapsed time:{}", context.getAlgoxJobKey(), calculateTime - startTime);
        return dataSet;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap() {
        DataSetX mainDataSetX = query4DataSetX();
        return query4ListMap(mainDataSetX);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        checkPagingParam(start, limit);
        DataSetX mainDataSetX = query4DataSetX();
        return query4ListMap(mainDataSetX, start, limit);
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> query4ListMap(DataSetX dataSetX) {
        return query4ListMap(dataSetX, -1, -1);
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> query4ListMap(DataSetX dataSetX, int start, int limit) {
        DataSet dataSet = query4DataSet(dataSetX, start, limit, true);
        return getDataSetMaps(dataSet);
    }

    /**
     * Reads the set to its end and closes it, so the passed DataSet cannot be used afterwards.
     * Each row becomes a HashMap keyed by the row meta's field names, so the column order is not
     * kept.
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> getDataSetMaps(DataSet dataSet) {
        List<Map<String, Object>> resultList = Lists.newArrayListWithCapacity(16);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row rs = dataSet.next();
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (String fieldName : fieldNames) {
                resultMap.put(fieldName, rs.get(fieldName));
            }
            resultList.add(resultMap);
        }
        dataSet.close();
        return resultList;
    }

    /**
     * Only a RIGHT join on the first relation adds its ON filters to the main entity read. With
     * main right-joined to a relation, main rows appear only when they match, so their ON
     * conditions can be pushed into the read. The main entity number is passed in both the number
     * and alias positions of the input param.
     */
    protected DataSetX createMainDataSetX() {
        String mainEntityNumber = context.getEntityNumber();
        List<QFilter> mainQFilterList = getMainEntityFilterList();
        checkIfAddOnFilter(mainQFilterList, 0, JoinType.RIGHT);
        RowMeta mainRowMeta = algoxParser.getMainRowMeta();
        Input algoXInput = getAlgoXInput(new AlgoXInputParam(mainEntityNumber, mainEntityNumber, mainRowMeta, mainQFilterList, partition.getEntityStart(mainEntityNumber), partition.getEntityLimit(mainEntityNumber)));
        DataSetX mainDataSetX = getSession().fromInput(algoXInput);
        LOGGER.info("createMainDataSetX_entityNumber_{},qFilter_{}", mainEntityNumber, mainQFilterList);
        return addFieldAliasChangeDataSetX(mainDataSetX);
    }

    protected DataSetX createJoinDataSetX(DataSetX mainDataSetX, HRComplexObjJoinRelation joinRelation) {
        String relEntityAlias = joinRelation.getRelEntityAlias();
        RowMeta relRowMeta = algoxParser.getRelRowMeta(relEntityAlias);
        return createJoinDataSetX(mainDataSetX, joinRelation, relRowMeta);
    }

    /**
     * LEFT and INNER joins push both the ON and the where filters into the related entity read,
     * because related rows that fail the ON condition are dropped from such joins anyway. Any
     * other type, such as RIGHT, keeps every related row and so gets only the where filters.
     */
    protected DataSetX createJoinDataSetX(DataSetX mainDataSetX, HRComplexObjJoinRelation joinRelation, RowMeta relRowMeta) {
        String relEntityNumber = joinRelation.getRelEntityNumber();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        String joinType = joinRelation.getJoinType();
        List<QFilter> relQFilterList;
        if (JoinType.LEFT.getName().equals(joinType) || JoinType.INNER.getName().equals(joinType)) {
            relQFilterList = getRelJoinAndWhereQFilterList(relEntityAlias);
        } else {
            relQFilterList = getRelWhereQFilterList(relEntityAlias);
        }
        Input algoXInput = getAlgoXInput(new AlgoXInputParam(relEntityNumber, relEntityAlias, relRowMeta, relQFilterList, partition.getEntityStart(relEntityAlias), partition.getEntityLimit(relEntityAlias)));
        DataSetX relDataSetX = getSession().fromInput(algoXInput);
        LOGGER.info("createJoinDataSetX_entityNumber_{},qFilter_{}", relEntityNumber, relQFilterList);
        relDataSetX = addFieldAliasChangeDataSetX(relDataSetX);
        //判断是否有组合对象子实体字段
        if (algoxParser.containsCombineJoinEntity(relEntityAlias)) {
            return createCombineJoinDataSetX(mainDataSetX, relDataSetX, joinRelation);
        } else {
            return createSimpleJoinDataSetX(mainDataSetX, joinType, relDataSetX, relEntityAlias);
        }
    }

    /**
     * Builds the pre-joined set that combine joins use. For LEFT, the left entity is read again,
     * either the main entity with its ON filters toward this relation or a temp read of a related
     * entity, and left joined to the related set. For any other type, the current main set is
     * right joined to a temp read of the related entity. Temp-side columns are selected with a
     * left. or right. prefix, and the other side adds only aliases the temp side lacks, so no name
     * appears twice.
     */
    protected DataSetX createTempDataSetX(DataSetX mainDataSetX, DataSetX relDataSetX, HRComplexObjJoinRelation joinRelation) {
        String joinType = joinRelation.getJoinType();
        String entityAlias = joinRelation.getEntityAlias();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        JoinDataSetX joinDataSetX;
        if (JoinType.LEFT.getName().equals(joinType)) {
            DataSetX tempMainDataSetX;
            if (context.getEntityNumber().equals(entityAlias)) {
                tempMainDataSetX = createTempMainDataSetX(algoxParser.getMainOnRelQFilterList(relEntityAlias));
            } else {
                tempMainDataSetX = createTempRelDataSetX(entityAlias);
            }
            joinDataSetX = tempMainDataSetX.leftJoin(relDataSetX);
            joinDataSetX = joinDataSetX.select(mergeFieldNameArray(tempMainDataSetX.getRowMeta().getFields(), Boolean.TRUE, relDataSetX.getRowMeta().getFields()));
        } else {
            DataSetX tempRelDataSetX = createTempRelDataSetX(relEntityAlias);
            joinDataSetX = mainDataSetX.rightJoin(tempRelDataSetX);
            joinDataSetX = joinDataSetX.select(mergeFieldNameArray(tempRelDataSetX.getRowMeta().getFields(), Boolean.FALSE, mainDataSetX.getRowMeta().getFields()));
        }
        return relEntityAliasOnAlgoXAliasRelate(relEntityAlias, joinDataSetX);
    }

    /**
     * Joins the pre-joined set to the outer set on a single key, using the same primary alias on
     * both sides: the left entity's for LEFT and the related entity's for RIGHT. For RIGHT, the
     * result is built only from the temp set and the related set, and the current main set enters
     * through the temp set. INNER and any other type end in KDBizException.
     */
    protected DataSetX createCombineJoinDataSetX(DataSetX mainDataSetX, DataSetX relDataSetX, HRComplexObjJoinRelation joinRelation) {
        String joinType = joinRelation.getJoinType();
        String entityAlias = joinRelation.getEntityAlias();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        DataSetX tempDataSetX = createTempDataSetX(mainDataSetX, relDataSetX, joinRelation);
        JoinDataSetX joinDataSetX;
        String primaryAlias;
        if (JoinType.LEFT.getName().equals(joinType)) {
            joinDataSetX = mainDataSetX.leftJoin(tempDataSetX);
            primaryAlias = algoxParser.getPrimaryAlias(entityAlias);
            joinDataSetX = joinDataSetX.select(mergeFieldNameArray(mainDataSetX.getRowMeta().getFields(), Boolean.TRUE, tempDataSetX.getRowMeta().getFields()));
        } else if (JoinType.RIGHT.getName().equals(joinType)) {
            joinDataSetX = tempDataSetX.rightJoin(relDataSetX);
            primaryAlias = algoxParser.getPrimaryAlias(relEntityAlias);
            joinDataSetX = joinDataSetX.select(mergeFieldNameArray(relDataSetX.getRowMeta().getFields(), Boolean.FALSE, tempDataSetX.getRowMeta().getFields()));
        } else {
            throw new KDBizException("not support join type!");
        }
        //join用同样的主键名称
        joinDataSetX = joinDataSetX.on(primaryAlias, primaryAlias);
        return joinDataSetX;
    }

    /**
     * 简单关联，直接执行join
     */
    protected DataSetX createSimpleJoinDataSetX(DataSetX mainDataSetX, String joinType, DataSetX relDataSetX, String relEntityAlias) {
        // Throws KDBizException for any join type other than LEFT, RIGHT or INNER; the ON columns
        // are added by relEntityAliasOnAlgoXAliasRelate.
        JoinDataSetX joinDataSetX;
        if (JoinType.LEFT.getName().equals(joinType)) {
            joinDataSetX = mainDataSetX.leftJoin(relDataSetX);
        } else if (JoinType.RIGHT.getName().equals(joinType)) {
            joinDataSetX = mainDataSetX.rightJoin(relDataSetX);
        } else if (JoinType.INNER.getName().equals(joinType)) {
            joinDataSetX = mainDataSetX.join(relDataSetX);
        } else {
            throw new KDBizException("not support join type!");
        }
        return relEntityAliasOnAlgoXAliasRelate(relEntityAlias, joinDataSetX);
    }

    /**
     * Adds one ON condition per pair from the parser, passing t1 and t2 as the two arguments of
     * on, so several pairs form a composite key. The pairs come from a Set, so the order in which
     * they are added is not fixed.
     */
    protected JoinDataSetX relEntityAliasOnAlgoXAliasRelate(String relEntityAlias, JoinDataSetX joinDataSetX) {
        Set<Tuple2<String, String>> relEntityAliasOnAlgoxAliasSet = algoxParser.relEntityAliasOnAlgoXAliasSet(relEntityAlias);
        for (Tuple2<String, String> relEntityAliasOnAlgoxAlias : relEntityAliasOnAlgoxAliasSet) {
            joinDataSetX = joinDataSetX.on(relEntityAliasOnAlgoxAlias.t1, relEntityAliasOnAlgoxAlias.t2);
        }
        return joinDataSetX;
    }

    /**
     * The where expression and its parameter map come from the parser as one pair. An empty
     * expression means no filter step is added.
     */
    protected DataSetX addWhereFilter(DataSetX mainDataSetX) {
        Tuple2<String, Map<String, Object>> joinEntityWhereFilterStrParam = algoxParser.getRelEntityWhereFilterStrParam();
        if (HRStringUtils.isNotEmpty(joinEntityWhereFilterStrParam.t1)) {
            LOGGER.info("addWhereFilter_filter_left_{},right_{}", joinEntityWhereFilterStrParam.t1, joinEntityWhereFilterStrParam.t2);
            mainDataSetX = mainDataSetX.filter(joinEntityWhereFilterStrParam.t1, joinEntityWhereFilterStrParam.t2);
        }

        return mainDataSetX;
    }

    /**
     * Appends the calculated fields with all-null starting values, then a single map fills them.
     * That map is built on the row meta that already contains the new fields.
     */
    protected DataSetX addCalculateField(DataSetX mainDataSetX) {
        if (algoxParser.hasCalculateField()) {
            List<Field> calculateFieldList = algoxParser.getCalculateFieldList();
            LOGGER.info("addCalculateField_size_{}", calculateFieldList.size());
            LOGGER.info("addCalculateField_{}", calculateFieldList);
            mainDataSetX = mainDataSetX.addFields(calculateFieldList.toArray(new Field[0]), new Object[calculateFieldList.size()]);
            mainDataSetX = mainDataSetX.map(new CalculateMapFunction(mainDataSetX.getRowMeta(), algoxParser, context));
        }
        return mainDataSetX;
    }

    /**
     * Adds one map per plugin field, each built on the row meta left by the previous one. The
     * iteration order of the parser's map decides the order in which plugin functions run.
     */
    protected DataSetX addPluginField(DataSetX mainDataSetX) {
        if (algoxParser.hasPluginField()) {
            Map<String, AlgoXFieldInfo> pluginFieldInfoMap = algoxParser.getPluginFieldInfoMap();
            LOGGER.info("addPluginField_getPluginFieldInfoMap_size_{}", pluginFieldInfoMap.size());
            LOGGER.info("addPluginField_getPluginFieldInfoMap_{}", pluginFieldInfoMap);
            for (AlgoXFieldInfo pluginFieldInfo : pluginFieldInfoMap.values()) {
                mainDataSetX = mainDataSetX.map(QueryPluginFieldService.getPluginFieldAlgoXFunction(context, mainDataSetX.getRowMeta(), pluginFieldInfo.getFieldInfo()));
            }
        }
        return mainDataSetX;
    }

    /**
     * Sorting happens only when the context asks for it and the parser returns at least one sort
     * alias. The custom order columns are added first, so they already exist when orderBy runs.
     */
    protected DataSetX addOrderBy(DataSetX mainDataSetX) {
        String[] orderByArr = algoxParser.getOrderByAlgoXAliasArr();
        if (context.isOrder() && orderByArr != null && orderByArr.length > 0) {
            mainDataSetX = addCustomOrderBy(mainDataSetX);
            LOGGER.info("order_by_{}", Arrays.toString(orderByArr));
            mainDataSetX = mainDataSetX.orderBy(orderByArr);
        }
        return mainDataSetX;
    }


    /**
     * For each custom order entry, adds a CUSTOM_ORDER_ column that CustomOrderMapFunction fills
     * using the entry's value map, and skips entries whose column already exists. When the key is
     * the ORIGINAL_ENUM_VALUE_ name of a group sort field, that group field's alias is the source
     * instead. For example, key ORIGINAL_ENUM_VALUE_dept with group sort field dept reads dept.
     */
    protected DataSetX addCustomOrderBy(DataSetX mainDataSetX) {
        Map<String, Map<String, Integer>> customOrderMap = algoxParser.getCustomOrderMap();
        for (Map.Entry<String, Map<String, Integer>> orderEntry : customOrderMap.entrySet()) {
            Map<String, Integer> value = orderEntry.getValue();
            String newOrderFieldAlias = "CUSTOM_ORDER_" + AlgoXFieldInfo.replaceAlgoxAlias(orderEntry.getKey());
            RowMeta rowMeta = mainDataSetX.getRowMeta();
            int fieldIndex = rowMeta.getFieldIndex(newOrderFieldAlias, false);
            if (fieldIndex == -1) {
                // This map is rebuilt for each entry. Group sort fields must have distinct
                // aliases, since Collectors.toMap rejects duplicate keys.
                Map<String, String> groupFieldMap = context.getSortFieldInfoList().stream()
                        .filter(SortFieldInfo::getGroupField)
                        .collect(Collectors.toMap(info -> "ORIGINAL_ENUM_VALUE_" + info.getFieldAlias(), SortFieldInfo::getFieldAlias));
                String groupFieldAlias = groupFieldMap.get(orderEntry.getKey());
                if (StringUtils.isNotEmpty(groupFieldAlias)) {
                    mainDataSetX = mainDataSetX.map(new CustomOrderMapFunction(rowMeta, groupFieldAlias, newOrderFieldAlias, value));
                } else {
                    mainDataSetX = mainDataSetX.map(new CustomOrderMapFunction(rowMeta, orderEntry.getKey(), newOrderFieldAlias, value));
                }
            }
        }
        return mainDataSetX;
    }

    /**
     * Caps the pipeline at start + limit rows rather than limit, because the rows before start
     * must still be produced for a later slice to skip them. For example, start 20 and limit 10
     * keep the first 30 rows. A negative start or limit leaves the row count uncapped.
     */
    protected DataSetX addTopDataSetX(DataSetX mainDataSetX) {
        int start = algoxParser.getStart();
        int limit = algoxParser.getLimit();
        if (start >= 0 && limit >= 0) {
            mainDataSetX = mainDataSetX.top(start + limit);
        }
        return mainDataSetX;
    }

    @ExcludeFromJacocoGeneratedReport
    protected DataSetX addDistinct(DataSetX mainDataSetX) {
        List<String> distinctList = algoxParser.getDistinctAlgoXAliasList();
        LOGGER.info("addDistinct_getDistinctAlgoXAliasList_{}", distinctList);
        if (distinctList != null && !distinctList.isEmpty()) {
            LOGGER.info("addDistinct_getDistinctAlgoXAliasList_size_{}", distinctList.size());
            if (context.isReturnEnumOriginalValue()) {
                // 去重时加入原始枚举字段
                RowMeta rowMeta = mainDataSetX.getRowMeta();
                String[] fieldNames = rowMeta.getFieldNames();
                // Example: with status in the distinct list and a column
                // ORIGINAL_ENUM_VALUE_status present, that column is appended to the list, so both
                // values are kept in the result.
                for (String fieldName : fieldNames) {
                    if (fieldName.startsWith("ORIGINAL_ENUM_VALUE_")
                            && distinctList.contains(fieldName.replaceFirst("ORIGINAL_ENUM_VALUE_", ""))) {
                        distinctList.add(fieldName);
                    }
                }
                // 加入JoinDataSet类型转换
                if (mainDataSetX instanceof JoinDataSetX) {
                    mainDataSetX = mainDataSetX.map(new JoinDataSetRowMetaFunction(rowMeta));
                }
            }
            LOGGER.info("addDistinct_distinctList_{}", distinctList);
            String[] distinctArray = distinctList.toArray(new String[0]);
            // 先select，此后只有选中的字段会包含在去重及后续返回的结果
            mainDataSetX = mainDataSetX.select(distinctArray).distinct(distinctArray);
        }
        return mainDataSetX;
    }

    /**
     * Converts field values with AlgoXFieldTransferMapFunction only when the context's transfer
     * flag is off; with the flag on, rows pass through unchanged.
     */
    protected DataSetX addTransferDataSetX(DataSetX mainDataSetX) {
        if (!context.isTransferField()) {
            mainDataSetX = mainDataSetX.map(new AlgoXFieldTransferMapFunction(mainDataSetX.getRowMeta(), context, algoxParser));
        }
        return mainDataSetX;
    }

    /**
     * Sets each field's name to its alias on the row meta, so later filters, joins, selects and
     * maps address columns by alias. Every entity read created here passes through this step.
     */
    protected DataSetX addFieldAliasChangeDataSetX(DataSetX mainDataSetX) {
        RowMeta rowMeta = mainDataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            field.setName(field.getAlias());
        }
        return mainDataSetX;
    }

    /**
     * Adds the transfer map only when the parser reports at least one alias with transfer targets.
     */
    protected DataSetX addFieldTransferDataSetX(DataSetX mainDataSetX) {
        Map<String, Set<String>> algoXAliasTransferFieldAliasMap = algoxParser.getAlgoXAliasTransferFieldAliasMap();
        if (!algoXAliasTransferFieldAliasMap.isEmpty()) {
            LOGGER.info("addFieldTransferDataSetX_getAlgoXAliasTransferFieldAliasMap_size_{}", algoXAliasTransferFieldAliasMap.size());
            LOGGER.info("addFieldTransferDataSetX_getAlgoXAliasTransferFieldAliasMap_{}", algoXAliasTransferFieldAliasMap);
            mainDataSetX = mainDataSetX.map(new TransferFieldValueMapFunction(mainDataSetX.getRowMeta(), algoxParser));
        }
        return mainDataSetX;
    }

    @Override
    public AlgoXParser getAlgoXParser() {
        return algoxParser;
    }

    @Override
    public AlgoxOutputHelper getAlgoXOutputHelper() {
        return algoxOutputHelper;
    }

    /**
     * All DataSetX objects in this class are created from this session.
     */
    @Override
    public JobSession getSession() {
        return algoxOutputHelper.getSession();
    }

    @Override
    public String getAlgoXJobKey() {
        return context.getAlgoxJobKey();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return algoxParser.getOrderFields();
    }

    /**
     * Builds the count form of the pipeline and counts its rows; see getCount for how the result
     * is capped.
     */
    @Override
    public long queryDataCount(int start, int limit) {
        DataSetX mainDataSetX = query4DataSetX(dataSetX -> dataSetX, true);
        return getCount(mainDataSetX, start, limit);
    }

    /**
     * Counts on the real main entity's primary alias and reads the total back under that same
     * name. A missing row or a null value gives 0, and the value is parsed from its text, so any
     * numeric type works. When start and limit are both non-negative, the total is capped at
     * limit: 250 rows with start 0 and limit 100 give 100. Start only switches the cap on.
     */
    protected long getCount(DataSetX mainDataSetX, int start, int limit) {
        String primaryAlias = algoxParser.getPrimaryAlias(algoxParser.getRealMainEntityAlias());
        DataSetX countDataSetX = mainDataSetX.count(primaryAlias);

        try (DataSet dataSet = algoxOutputHelper.dataSetOutput(countDataSetX)) {
            if (!dataSet.hasNext()) {
                return 0L;
            }
            Row row = dataSet.next();
            if (row == null) {
                return 0L;
            }
            Object countResult = row.get(primaryAlias);
            long count = countResult == null ? 0L : Long.parseLong(countResult.toString());
            if (start >= 0 && limit >= 0 && count > limit ) {
                return limit;
            } else {
                return count;
            }
        }
    }

    /**
     * Adds the ON filters of the relation at index to allFilters only when that relation has the
     * given join type. An empty relation list, an index past its end or a null entry leave the
     * list unchanged. The filters are the ones the parser keys by that relation's related alias.
     */
    protected void checkIfAddOnFilter(List<QFilter> allFilters, int index, JoinType joinType) {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (CollectionUtils.isEmpty(joinRelationList) || index >= joinRelationList.size()) {
            return;
        }
        HRComplexObjJoinRelation joinRelation = joinRelationList.get(index);
        if (joinRelation == null) {
            return;
        }

        String joinTypeName = joinRelation.getJoinType();
        if (joinType.getName().equals(joinTypeName)) {
            allFilters.addAll(algoxParser.getMainOnRelQFilterList(joinRelation.getRelEntityAlias()));
        }
    }


    /**
     * Reads the main entity again for a combine pre-join, using the parser's temp row meta. The ON
     * filters are added to a fresh list, so they stay out of the list that getMainEntityFilterList
     * returned.
     */
    protected DataSetX createTempMainDataSetX(List<QFilter> onFilters) {
        String mainEntityNumber = context.getEntityNumber();
        List<QFilter> mainQFilterList = Lists.newArrayListWithExpectedSize(10);
        mainQFilterList.addAll(getMainEntityFilterList());

        if (onFilters != null && !onFilters.isEmpty()) {
            mainQFilterList.addAll(onFilters);
        }

        RowMeta mainRowMeta = algoxParser.getMainTempRowMeta();
        DataSetX tempMainDataSetX = getSession().
                fromInput(getAlgoXInput(new AlgoXInputParam(mainEntityNumber, mainEntityNumber, mainRowMeta,
                        mainQFilterList, partition.getEntityStart(mainEntityNumber), partition.getEntityLimit(mainEntityNumber), true)));
        return addFieldAliasChangeDataSetX(tempMainDataSetX);
    }

    /**
     * Reads a related entity for a combine pre-join with its temp row meta and with ON, where and
     * paging filters, whatever its join type.
     */
    protected DataSetX createTempRelDataSetX(String relEntityAlias) {
        String relEntityNumber = algoxParser.getRelEntityNumber(relEntityAlias);
        List<QFilter> relQFilters = getRelJoinAndWhereQFilterList(relEntityAlias);
        RowMeta relTempRowMeta = algoxParser.getRelTempRowMeta(relEntityAlias);
        DataSetX tempRelDataSetX = getSession().
                fromInput(getAlgoXInput(new AlgoXInputParam(relEntityNumber, relEntityAlias, relTempRowMeta, relQFilters,
                        partition.getEntityStart(relEntityAlias), partition.getEntityLimit(relEntityAlias), true)));

        return addFieldAliasChangeDataSetX(tempRelDataSetX);
    }

    /**
     * Builds a select list for a join without name clashes. First-array fields get a left. or
     * right. prefix according to isLeft, or stay bare when isLeft is null, and their aliases block
     * the same alias in the other arrays. Example: main id and name with TRUE, plus other id and
     * age, give left.id, left.name and age. The result comes from a HashSet, so its order is not
     * fixed.
     */
    protected String[] mergeFieldNameArray(Field[] mainSelectFields, Boolean isLeft, Field[]... fieldArrays) {
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> duplicateField = Sets.newHashSetWithExpectedSize(16);
        // 避免字段名称发生重复
        if (mainSelectFields != null && mainSelectFields.length > 0) {
            for (Field mainField : mainSelectFields) {
                String alias = mainField.getAlias();
                if (isLeft == null) {
                    fieldNameSet.add(alias);
                } else {
                    if (isLeft) {
                        fieldNameSet.add("left." + alias);
                    } else {
                        fieldNameSet.add("right." + alias);
                    }

                }
                duplicateField.add(alias);
            }
        }

        if (fieldArrays != null && fieldArrays.length > 0) {
            for (Field[] fields : fieldArrays) {
                for (Field field : fields) {
                    if (!duplicateField.contains(field.getAlias())) {
                        fieldNameSet.add(field.getAlias());
                    }
                }
            }
        }

        return fieldNameSet.toArray(new String[0]);
    }

    /**
     * Builds the ORM read for one entity. The select string is derived from the row meta by the
     * parser, and the same row meta is passed along, so both describe the same columns.
     */
    protected Input getAlgoXInput(AlgoXInputParam inputParam) {
        RowMeta rowMeta = inputParam.getRowMeta();
        String selectFields = algoxParser.getSelectFieldStr(rowMeta);
        return new OrmInput(inputParam.getAlgoXKey(), inputParam.getEntityNumber(), selectFields, inputParam.getFilters().toArray(new QFilter[0]), rowMeta);
    }

    /**
     * Merges each paging filter for the main entity into the list the parser returned, using
     * FilterUtils.addFilterAndMerge, and returns that same list.
     */
    protected List<QFilter> getMainEntityFilterList() {
        List<QFilter> mainEntityFilterList = algoxParser.getMainEntityFilterList();
        List<QFilter> entityPagingFilterList = algoXPagingOptimizeParser.getEntityPagingFilterList(context.getEntityNumber());
        for (QFilter qFilter : entityPagingFilterList) {
            FilterUtils.addFilterAndMerge(mainEntityFilterList, qFilter);
        }
        return mainEntityFilterList;
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<QFilter> getRelWhereQFilterList(String relEntityAlias) {
        List<QFilter> relQFilterList = algoxParser.getRelWhereQFilterList(relEntityAlias);
        List<QFilter> relEntityPagingFilterList = algoXPagingOptimizeParser.getEntityPagingFilterList(relEntityAlias);
        for (QFilter qFilter : relEntityPagingFilterList) {
            FilterUtils.addFilterAndMerge(relQFilterList, qFilter);
        }
        return relQFilterList;
    }

    /**
     * 获取关系查询过滤条件
     * 1、on关联过滤
     * 2、where过滤条件添加
     * 3、分页优化过滤
     */
    public List<QFilter> getRelJoinAndWhereQFilterList(String relEntityAlias) {
        List<QFilter> relQFilterList = algoxParser.getRelJoinAndWhereQFilterList(relEntityAlias);
        // Paging filters are looked up by the related alias, not by the entity number.
        List<QFilter> relEntityPagingFilterList = algoXPagingOptimizeParser.getEntityPagingFilterList(relEntityAlias);
        for (QFilter qFilter : relEntityPagingFilterList) {
            FilterUtils.addFilterAndMerge(relQFilterList, qFilter);
        }
        return relQFilterList;
    }

    /**
     * Renames columns to select aliases with SelectFieldMapFunction. The alias list is built from
     * the set's current field names, and the same row meta is passed to the map.
     */
    protected DataSet convertSelectField(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<String> fieldAliasSelectFieldList = algoxParser.getSelectAliasFieldList(dataSet.getRowMeta().getFieldNames(), true);
        return dataSet.map(new SelectFieldMapFunction(rowMeta, fieldAliasSelectFieldList));
    }

    /**
     * Runs the pipeline built so far, logs a copy of the rows, and returns a new DataSetX over the
     * original materialized set, so the printed rows are the ones that continue. The copy is
     * closed after printing, while the original stays open because the returned input reads it.
     */
    protected DataSetX printDataSetX(DataSetX dataSetX, String tag) {
        DataSet dataSetAll = algoxOutputHelper.dataSetOutput(dataSetX);
        try (DataSet copy = dataSetAll.copy()) {
            printDataSet(copy, tag);
        }
        return algoxOutputHelper.getSession().fromInput(new DataSetInput(dataSetAll));
    }

    /**
     * Logs the header and the row count at info and each row at debug; the set is read to its end.
     */
    private void printDataSet(DataSet dataSet, String tag) {
        int index = 0;
        LOGGER.info("print_out_{},head:{}", tag, Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        while (dataSet.hasNext()) {
            String detail = dataSet.next().toString();
            LOGGER.debug("print_out_{},detail:{}", tag, detail);
            index += 1;
        }
        LOGGER.info("print_out_{},count:{}", tag, index);
    }

}
