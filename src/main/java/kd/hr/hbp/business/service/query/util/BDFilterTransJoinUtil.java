/*
 * Entry point that applies BDFilterTransJoinFunction to every filter of a query. It then merges
 * the joins, relations and select fields the function collected into queryEntityInfo through
 * QueryEntityInfoHelper, and returns the rewritten filters.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;

/**
 * 根据基础资料的过滤条件转换为关联关系的工具
 */
public class BDFilterTransJoinUtil {

    private static final Log LOGGER = LogFactory.getLog(BDFilterTransJoinUtil.class);

    /**
     * 将查询qFilter中的基础资料字段转换为关联查询
     *
     * @param queryEntityInfo 查询实体信息
     * @param queryQFilterArr 查询qFilter
     * @param mainEntityTypeUtil 主实体工具类
     * @return 转换后的新的qFliter
     */
    public static QFilter[] trans(QueryEntityInfo queryEntityInfo,
                                  QFilter[] queryQFilterArr,
                                  MainEntityTypeUtil mainEntityTypeUtil){

        // One function instance is shared by all filters, so a join added for one filter is reused
        // by later filters on the same reference.
        BDFilterTransJoinFunction filterTransJoinFunction = new BDFilterTransJoinFunction(queryEntityInfo, mainEntityTypeUtil);
        // The function changes the properties of the filters it is given, so the transformation
        // runs on the array returned by copyQFilters rather than on queryQFilterArr.
        QFilter[] oldQFilterArr = QFilterUtil.copyQFilters(queryQFilterArr);
        QFilter[] qFilterArr = Arrays.stream(oldQFilterArr).map((filter) ->
                filter.trans(filterTransJoinFunction)).toArray(QFilter[]::new);

        List<JoinEntity> appendJoinEntitys = filterTransJoinFunction.getAppendJoinEntitys();
        List<QuerySourceJoinRelation> appendJoinRelations = filterTransJoinFunction.getAppendJoinRelations();

        LOGGER.debug("HRQUERY_KSQL_bdFilterTransJoin_apend joinEntitys: {}", SerializationUtils.toJsonString(appendJoinEntitys));
        LOGGER.debug("HRQUERY_KSQL_bdFilterTransJoin_apend joinRelations: {}", SerializationUtils.toJsonString(appendJoinRelations));
        LOGGER.debug("HRQUERY_KSQL_bdFilterTransJoin_apend qfilters: {}", Arrays.toString(qFilterArr));

        // This runs after toArray has consumed every filter, because the collected lists are
        // complete only then. queryEntityInfo is modified here as a side effect.
        QueryEntityInfoHelper.appendJoinEntitys(queryEntityInfo, appendJoinEntitys, appendJoinRelations, filterTransJoinFunction.getAppendSelectFields());

        return qFilterArr;

    }
}
