/*
 * A scheduled task that finds entity metadata whose inheritpath starts with one of several fixed
 * prefixes and whose type is not 2. For each such entity it collects the versions that are due to
 * take effect and hands them to an effect plugin. execute drives the loop, optionally narrowed to
 * one entityNumber from the task parameters. queryAllEffectedBoDataAndVersions fills a
 * HisVersionEffectTaskParam with the due versions and the current records of their boids, and
 * callEffectPlugin then passes that param to the default runner or to a dispatched service. An
 * error while processing one entity is logged and the loop moves on to the next.
 */
package kd.hr.hbp.business.service.history.task;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 从表信息数据生效任务
 *
 *
 */
@SdkInternal
public class HisModelVersionEffectTask extends AbstractTask implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelVersionEffectTask.class);

    /**
     * Each prefix is matched against inheritpath with a LIKE 'prefix%' pattern in execute.
     */
    private static final String ORIMINTIMESEQTPL_INHERITPATH = "0NKB12K4VH2O";
    private static final String HISTIMESEQTPL_INHERITPATH = "1942c188000065ac,2+QE4JA9QV27";
    private static final String HISGRPTIMESEQTPL_INHERITPATH = "1942c188000065ac,5f7203ba00002eac,2+R939/K+92X";
    private static final String HISBUTIMESEQTPL_INHERITPATH = "1942c188000065ac,ab7efc31000015ac,2+QPVWEP=LYN";
    private static final String HISBUGRPTIMESEQTPL_INHERITPATH = "1942c188000065ac,5f7203ba00002eac,6138b0d200000eac,2+R8ZH7NO=6T";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();

        //查询有时间序列父类的实体meta, 在有需要时进行实体判断
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_devpn_entitymeta");
        // This is an OR of five prefix matches, so an entity qualifies if its inheritpath begins
        // with any listed prefix; typeQFilter then excludes metadata of type 2.
        QFilter inheritQFilter = new QFilter("inheritpath", "like", ORIMINTIMESEQTPL_INHERITPATH + "%")
                .or(new QFilter("inheritpath", "like", HISTIMESEQTPL_INHERITPATH + "%")
                        .or(new QFilter("inheritpath", "like", HISGRPTIMESEQTPL_INHERITPATH + "%")
                                .or(new QFilter("inheritpath", "like", HISBUTIMESEQTPL_INHERITPATH + "%"))
                                .or(new QFilter("inheritpath", "like", HISBUGRPTIMESEQTPL_INHERITPATH + "%"))));
        QFilter typeQFilter = new QFilter("type", "!=", "2");
        DynamicObjectCollection metaDataCol = metaHelper.queryOriginalCollection("number", new QFilter[]{inheritQFilter, typeQFilter});

        LOGGER.info("HisModelVersionEffectTask execute queryMetadata cost time: {} ms", System.currentTimeMillis() - startTime);

        // This is an optional task parameter. When it is null or empty every matching entity is
        // processed; otherwise only the entity with exactly that number is processed.
        String executeEntityNumber = (String) map.get("entityNumber");
        for (DynamicObject metaDy : metaDataCol) {
            String entityNumber = metaDy.getString("number");
            //如果指定了调度实体且当前实体不是该实体，则跳过
            if (!HRStringUtils.isNotEmpty(executeEntityNumber) || executeEntityNumber.equals(entityNumber)) {
                MainEntityType dataEntityType;
                try {
                    // Metadata that cannot be resolved is logged and skipped rather than failing
                    // the whole run.
                    dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                } catch (Exception exception) {
                    LOGGER.error("HisModelVersionEffectTask entity number: {} get entityType error: ", entityNumber, exception);
                    continue;
                }
                // Entities without an alias are skipped before any data is queried.
                if (dataEntityType.getAlias() == null) {
                    LOGGER.error("HisModelVersionEffectTask entity number: {} has not alias.", entityNumber);
                    continue;
                }
                try {
                    HisModelEntityConfig hisModelEntityConfig = HisModelCommonService.getInstance().getHisModelEntityConfig(entityNumber);
                    LOGGER.info("HisModelVersionEffectTask entityNumber: {} ,hisModelEntityConfig: {}", entityNumber, hisModelEntityConfig);
                    // Processing happens only when a config exists, the model type is not
                    // ONLY_ONE_EFFECT_VERSION, and needSynBo is unset or true; a null needSynBo
                    // counts as true.
                    if (hisModelEntityConfig != null
                            && hisModelEntityConfig.getModelType() != HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION
                            && (hisModelEntityConfig.getNeedSynBo() == null || hisModelEntityConfig.getNeedSynBo())) {
                        HisVersionEffectTaskParam param = new HisVersionEffectTaskParam();
                        param.setEntityNumber(entityNumber);
                        // This must run before the plugin call because it fills the param. When
                        // nothing is due it leaves toBeEffectVersions unset, which the next check
                        // treats as nothing to do.
                        queryAllEffectedBoDataAndVersions(entityNumber, param);
                        if (CollectionUtils.isEmpty(param.getToBeEffectVersions())) {
                            continue;
                        }
                        callEffectPlugin(entityNumber, dataEntityType, hisModelEntityConfig, param);
                    }

                } catch (Exception exception) {
                    // Catching here keeps one entity's config, query or plugin failure from
                    // stopping the remaining entities.
                    LOGGER.error("HisModelVersionEffectTask update error: ", exception);
                }
            }
        }
        LOGGER.info("HisModelVersionEffectTask execute cost total time: {} ms", System.currentTimeMillis() - startTime);

    }

    /**
     * The handler is chosen by the configured custom plugin list. An empty list runs the built-in
     * default runner. Otherwise handelVersionEffect of IHisVersionEffectService is invoked through
     * dispatch in the entity's business app, receiving the same config and param.
     */
    private void callEffectPlugin(String entityNumber, MainEntityType dataEntityType, HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam param) {
        long startTime = System.currentTimeMillis();
        List<String> customPlugins = hisModelEntityConfig.getCustomPlugins();
        if (customPlugins.isEmpty()) {
            LOGGER.info("HisModelVersionEffectTask call default plugin. entityNumber: {}", entityNumber);
            HisVersionEffectPluginRunner.runDefaultPlugin(hisModelEntityConfig, param);
        } else {
            String factoryQualifiedPrefix = "kd.hrmp.hbp.servicehelper";
            String app = dataEntityType.getBizAppNumber();
            DispatchServiceHelper.invokeService(factoryQualifiedPrefix, app, "IHisVersionEffectService", "handelVersionEffect", new Object[]{hisModelEntityConfig, param});
        }
        LOGGER.info("HisModelVersionEffectTask execute callEffectPlugin cost time: {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Fills param in two steps: first the due versions, then the current records of the boids
     * those versions belong to.
     */
    private void queryAllEffectedBoDataAndVersions(String entityNumber, HisVersionEffectTaskParam param) {
        long startTime = System.currentTimeMillis();

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        Date today = HisModelCommonUtil.getToday();
        //待生效的版本
        QFilter toBeEffectVersionFilter = new QFilter("bsed", "<=", today)
                .and((new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())))
                .and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
        DynamicObject[] versionDys = helper.loadDynamicObjectArray(new QFilter[]{toBeEffectVersionFilter});
        // The early return leaves both lists in param unset.
        if (versionDys.length == 0) {
            LOGGER.info("HisModelVersionEffectTask no toBeEffectVersions. entityNumber: {}", entityNumber);
            LOGGER.info("HisModelVersionEffectTask execute queryAllEffectedBoDataAndVersions cost time: {} ms", System.currentTimeMillis() - startTime);
            return;
        }

        //排序待生效数据
        param.setToBeEffectVersions(Arrays.stream(versionDys)
                .sorted(Comparator.comparing(dy -> dy.getDate("bsed")))
                .collect(Collectors.toList()));
        //BOID集合
        Set<Long> boIds = Arrays.stream(versionDys).map(versionDy -> versionDy.getLong("boid")).collect(Collectors.toSet());
        //BOID集合对应的生效中和待生效数据
        QFilter boQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE)
                .and(new QFilter("datastatus", "in", Stream.of(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())
                        .collect(Collectors.toList())))
                .and(new QFilter("boid", "in", boIds));
        DynamicObject[] boDys = helper.loadDynamicObjectArray(new QFilter[]{boQFilter});

        param.setBoDataList(Arrays.stream(boDys).collect(Collectors.toList()));
        LOGGER.info("HisModelVersionEffectTask execute queryAllEffectedBoDataAndVersions cost time: {} ms", System.currentTimeMillis() - startTime);
    }

}
