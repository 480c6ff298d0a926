/*
 * Static query helpers over history-model entities. Each one builds an HRBaseServiceHelper for the
 * given entity number and filters by id, boid, datastatus or iscurrentversion. The methods share
 * no state and need no call order. Each one issues its own query and reshapes the rows into a map,
 * a list, a single value or a pair of maps keyed by id or boid. Temporary versions are recognised
 * by the TEMP data status, and the enable/status lookup only reads rows flagged as the current
 * version.
 */
package kd.hr.hbp.business.service.history.dao;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 历史数据模型公共DAO
 *
 */
@SdkInternal
public class HisModelCommonDao implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelCommonDao.class);

    /**
     * 批量查询实体的生效状态
     *
     * @param entityNumber 实体编码
     * @param boDataList   从表历史信息数据
     * @return 实体ID与生效状态的map
     */
    public static Map<Long, String> queryBoEnableMap(String entityNumber, List<DynamicObject> boDataList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Every element must carry an id, and all ids go into one IN filter, so one query serves
        // the whole list.
        List<Long> ids = boDataList.stream().map(bo -> bo.getLong("id")).collect(Collectors.toList());
        QFilter[] qFilters = {new QFilter("id", "in", ids)};
        DynamicObject[] boDys = helper.queryOriginalArray("id, enable", qFilters);
        // Collectors.toMap throws IllegalStateException on a repeated id, and ids that match no
        // row are simply absent from the returned map.
        return Arrays.stream(boDys).collect(Collectors.toMap(boDy -> boDy.getLong("id"), boDy -> boDy.getString("enable")));
    }

    /**
     * Returns, per boid, the stored non-current TEMP versions of that boid merged with the
     * passed-in tempVersions. The passed versions are excluded from the query by id, so each
     * appears once, in its in-memory form.
     */
    public static Map<Long, List<DynamicObject>> getBoIdToTempVersionDys(String entityNumber, List<DynamicObject> tempVersions) {
        List<Long> boIds = tempVersions.stream().map(tempVersion -> tempVersion.getLong("boid")).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> tempVersionIds = tempVersions.stream()
                .map(tempVersion -> tempVersion.getLong("id")).collect(Collectors.toList());
        // Loads id, boid, bsed and bsled for every TEMP, non-current row of the same boids.
        DynamicObject[] allTempVersions = helper.load("id, boid, bsed, bsled", new QFilter[]{
                new QFilter("boid", "in", boIds),
                new QFilter("id", "not in", tempVersionIds),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "=", HisModelDataStatusEnum.TEMP.getStatus())
        });
        String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(Arrays.asList(allTempVersions), HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP);
        LOGGER.info("HisModelCommonDao queryAllTempVersionDys. entityNumber: {}, tempVersions: {}", entityNumber, dataLogStr);

        //key-从表的boid，value-对应的从表临时历史版本记录数据
        Map<Long, List<DynamicObject>> boIdTempVerisonMap = Arrays.stream(allTempVersions)
                .collect(Collectors.groupingBy(tempVersion -> tempVersion.getLong("boid")));
        // Appends each passed version to its boid's list. For example, boid 7 with stored versions
        // A and B plus passed version C yields 7 -> [A, B, C], and a boid with no stored versions
        // gets a new list holding only its passed versions.
        for (DynamicObject tempVersion : tempVersions) {
            long tempVersionBoId = tempVersion.getLong("boid");
            List<DynamicObject> tempVersionList = boIdTempVerisonMap.getOrDefault(tempVersionBoId, Lists.newArrayListWithCapacity(10));
            tempVersionList.add(tempVersion);
            // putIfAbsent only matters for a newly created list; an existing list was already
            // changed in place by add.
            boIdTempVerisonMap.putIfAbsent(tempVersionBoId, tempVersionList);
        }
        return boIdTempVerisonMap;
    }

    /**
     * 根据主键查询实体的生效状态
     *
     * @param entityNumber 实体编码
     * @param boId         从表数据ID
     * @return 生效状态
     */
    public static String queryBoEnable(String entityNumber, Long boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        QFilter[] qFilters = {new QFilter("id", "=", boId)};
        // Only enable is selected by id and the result is read directly, so boId must point to an
        // existing row.
        DynamicObject boDy = helper.loadOne("enable", qFilters);
        return boDy.getString("enable");
    }

    /**
     * 根据主键查询开始日期
     *
     * @param entityNumber 实体编码
     * @param boId         从表数据ID
     * @return 从表版本开始日期
     */
    public static Date queryBoStartDate(String entityNumber, Long boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        QFilter[] qFilters = {new QFilter("id", "=", boId)};
        // Same single-row lookup as queryBoEnable, reading bsed instead of enable.
        DynamicObject boDy = helper.loadOne("bsed", qFilters);
        return boDy.getDate("bsed");
    }

    public static List<Long> getTempVersionIds(String entityNumber, Long boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        QFilter[] qFilters = {new QFilter("boid", "=", boId),
                new QFilter("datastatus", "=", HisModelDataStatusEnum.TEMP.getStatus())};
        List<Long> idList = Lists.newArrayListWithCapacity(16);
        // try-with-resources closes the DataSet after every TEMP row id of the boid has been
        // copied into the list, including when reading fails.
        try (DataSet dataSet = helper.queryDataSet(HisModelCommonDao.class.getName() + ".queryTempVersionsIds", "id", qFilters)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                idList.add(id);
            }
        }
        return idList;
    }


    /**
     * 查询从表信息下的所有临时版本
     *
     * @param entityId 实体标识
     * @param pkId     主键ID
     * @return 所有从表临时版本动态对象数组
     */
    public static DynamicObjectCollection queryAllTempVersions(String entityId, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        QFilter[] qFilters = {new QFilter("boid", "=", pkId), new QFilter("datastatus", "=", HisModelDataStatusEnum.TEMP.getStatus())};
        // Unlike getTempVersionIds, this returns whole rows with display, date and modifier fields
        // rather than bare ids.
        return helper.queryOriginalCollection("id, name, number, bsed, bsled, modifier, modifytime", qFilters);
    }

    /**
     * 根据id集合，从DB获取对应版本的状态
     *
     * @param serviceHelper helper
     * @param ids           从表版本id集合
     * @return 从表版本状态数据
     */
    public static Pair<Map<Object, String>, Map<Object, String>> getDbEnableAndStatus(boolean hasStatus,
                                                                                      boolean hasEnable,
                                                                                      HRBaseServiceHelper serviceHelper,
                                                                                      Set<Object> ids) {
        // Both maps start empty, so the caller gets empty maps, not null, when a flag is off or no
        // row matches.
        Map<Object, String> enableMap = new HashMap<>(0);
        Map<Object, String> statusMap = new HashMap<>(0);
        QFilter idsQFilter = HRQFilterHelper.buildIn("id", ids);
        String selectFields;
        // The field list follows the flags. For example, hasEnable true and hasStatus false
        // selects id, enable. With both flags false, status is still selected but neither map is
        // filled.
        if (hasEnable && hasStatus) {
            selectFields = "id, enable, status";
        } else if (hasEnable) {
            selectFields = "id, enable";
        } else {
            selectFields = "id, status";
        }
        // Only current-version rows are read, so ids of non-current versions are missing from both
        // maps.
        QFilter isCurrentQFilter = HRQFilterHelper.buildEql("iscurrentversion", Boolean.TRUE);
        DynamicObjectCollection dataCol = serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{idsQFilter, isCurrentQFilter});
        if (CollectionUtils.isNotEmpty(dataCol)) {
            if (hasEnable) {
                // Each map is keyed by the row's id value, and a repeated id makes toMap throw.
                enableMap = dataCol.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getString("enable")));
            }
            if (hasStatus) {
                statusMap = dataCol.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getString("status")));
            }
        }
        // The left side holds enable values and the right side holds status values.
        return Pair.of(enableMap, statusMap);
    }


}
