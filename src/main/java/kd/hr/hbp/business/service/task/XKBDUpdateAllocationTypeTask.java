/*
 * A scheduled task that runs only in an XK environment. It first hides a fixed set of AI prompt
 * and process records and blanks the model URLs of two aicc_service records. It then sets both
 * allocation-type fields of bd_bddefctrlstrtgy rows to ALLOCATION_TYPE_LOCAL_SHARE, but only for
 * entities whose application belongs to a cloud listed in HR_CLOUD_NUMBERS. The allocation step
 * narrows the data in stages: strategy rows give entity numbers, bos_devpn_entitymeta maps those
 * to application ids, bos_devportal_bizapp keeps only HR cloud applications, and the result is
 * mapped back to the rows. Each query selects only records that still need a change, so a repeated
 * run finds nothing and returns early.
 */
package kd.hr.hbp.business.service.task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRXKUtils;

/**
 * XK环境下将HR云实体在bd_bddefctrlstrtgy中的xkallocationtypes使用分配类型、xkshowallocationtypes展示用-使用分配类型更新为本地共享
 */
public class XKBDUpdateAllocationTypeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(XKBDUpdateAllocationTypeTask.class);

    /**
     * This is the target value for both xkallocationtypes and xkshowallocationtypes. The load
     * filter also excludes rows that already hold it in both fields, so those rows are never
     * reloaded.
     */
    private static final String ALLOCATION_TYPE_LOCAL_SHARE = "2";

    private static final String ENTITY_BD_DEF_CTRL_STRTGY = "bd_bddefctrlstrtgy";

    /**
     * 当前定时任务的schedule number
     */
    private static final String SCHEDULE_NUMBER = "hbss_hbp_XKBDUpdate_SKDP_S";

    /**
     * HR云标识集合
     */
    private static final Set<String> HR_CLOUD_NUMBERS = new HashSet<>(Arrays.asList(
            "SSC", "HROS", "ODC", "HR", "WTC", "SWC", "OPMC", "TSC", "TDC", "SIHC", "HRMP", "HDTC"));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The check comes first, so in any other environment neither the AI step nor the
        // allocation update runs. The schedule is also switched off so that later triggers stop.
        if (!HRXKUtils.isXKEnvironment()) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: not XK environment, disable schedule.");
            disableSchedule();
            return;
        }

        long aiUpdateStartTime = System.currentTimeMillis();
        LOGGER.info("XKBDUpdateAllocationTypeTask execute updateXKAIInitDataInfo start.");
        // Runs before the allocation query and independently of it, so the AI records are changed
        // even when no strategy row needs an update.
        updateXKAIInitDataInfo();
        long aiUpdateEndTime = System.currentTimeMillis();
        LOGGER.info("XKBDUpdateAllocationTypeTask execute updateXKAIInitDataInfo finished, cost {} ms.",
                aiUpdateEndTime - aiUpdateStartTime);

        long startTime = System.currentTimeMillis();
        LOGGER.info("XKBDUpdateAllocationTypeTask execute start.");

        // 查询使用分配类型不是本地共享的记录
        HRBaseServiceHelper strtgyHelper = new HRBaseServiceHelper(ENTITY_BD_DEF_CTRL_STRTGY);
        // A row is loaded if either field differs. For example, a row with xkallocationtypes
        // already at local share but xkshowallocationtypes not is loaded, and both fields are then
        // set, so the pair ends up equal.
        QFilter allocFilter = new QFilter("xkallocationtypes", "!=", ALLOCATION_TYPE_LOCAL_SHARE)
                .or(new QFilter("xkshowallocationtypes", "!=", ALLOCATION_TYPE_LOCAL_SHARE));
        DynamicObject[] strtgyDys = strtgyHelper.load(
                "id,basedataid.id,xkallocationtypes,xkshowallocationtypes", new QFilter[]{allocFilter});

        if (strtgyDys == null || strtgyDys.length == 0) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: no data needs update, skip.");
            return;
        }
        LOGGER.info("XKBDUpdateAllocationTypeTask: found {} records with non-local-share allocation type.", strtgyDys.length);

        // 获取实体编码，用于关联 bos_devpn_entitymeta 查询所属应用
        Set<String> entityNumbers = Arrays.stream(strtgyDys)
                .map(dy -> dy.getString("basedataid.id"))
                .collect(Collectors.toSet());

        // 查询bos_devpn_entitymeta，根据number查询对应应用
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_devpn_entitymeta");
        // The basedataid.id values serve as entity numbers and are matched against number in
        // bos_devpn_entitymeta. Collecting them into a set removes duplicates when several rows
        // share one entity.
        QFilter numberFilter = new QFilter("number", "in", entityNumbers);

        DynamicObjectCollection metaCol = metaHelper.queryOriginalCollection(
                "number,bizappid.id", new QFilter[]{numberFilter});

        // 获取所有应用id
        Set<String> appIds = metaCol.stream().map(dy -> dy.getString("bizappid.id"))
                .filter(appId -> appId != null && !appId.isEmpty()).collect(Collectors.toSet());
        if (appIds.isEmpty()) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: no app ids found for entities, skip.");
            return;
        }

        // 查询应用实体，过滤出bizcloud.number为HR_CLOUD_NUMBERS其中一个的应用id集合
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter appFilter = new QFilter("id", "in", appIds);

        DynamicObjectCollection appCol = appHelper.queryOriginalCollection(
                "id,number,bizcloud.number", new QFilter[]{appFilter});

        // 获取HR云的应用id集合
        Set<String> hrAppIds = appCol.stream()
                .filter(dy -> HR_CLOUD_NUMBERS.contains(dy.getString("bizcloud.number")))
                .map(dy -> dy.getString("id")).collect(Collectors.toSet());
        if (hrAppIds.isEmpty()) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: no HR cloud apps found, skip.");
            return;
        }

        // 获取HR云应用下的实体编码集合
        Set<String> hrEntityNumbers = metaCol.stream()
                .filter(dy -> hrAppIds.contains(dy.getString("bizappid.id")))
                .map(dy -> dy.getString("number")).collect(Collectors.toSet());
        if (hrEntityNumbers.isEmpty()) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: no HR entities to update, skip.");
            return;
        }
        LOGGER.info("XKBDUpdateAllocationTypeTask: {} entities belong to HR cloud.", hrEntityNumbers.size());

        // 更新HR云下的记录
        int updateCount = 0;
        // Changes are made only in memory on the loaded objects. Nothing is written until the save
        // below.
        for (DynamicObject strtgyDy : strtgyDys) {
            String basedataId = strtgyDy.getString("basedataid.id");
            if (hrEntityNumbers.contains(basedataId)) {
                strtgyDy.set("xkallocationtypes", ALLOCATION_TYPE_LOCAL_SHARE);
                strtgyDy.set("xkshowallocationtypes", ALLOCATION_TYPE_LOCAL_SHARE);
                updateCount++;
            }
        }

        if (updateCount == 0) {
            LOGGER.info("XKBDUpdateAllocationTypeTask: no matching records to update after HR cloud filter.");
            return;
        }

        // 只保存更新的数据
        DynamicObject[] toSave = Arrays.stream(strtgyDys)
                .filter(dy -> hrEntityNumbers.contains(dy.getString("basedataid.id")))
                .toArray(DynamicObject[]::new);
        strtgyHelper.save(toSave);
        LOGGER.info("XKBDUpdateAllocationTypeTask execute finished, updated {} records, cost {} ms.",
                updateCount, System.currentTimeMillis() - startTime);
    }

    /**
     * 下掉AI初始化数据
     */
    private void updateXKAIInitDataInfo() {
        // prompt
        HRBaseServiceHelper promptServiceHelper = new HRBaseServiceHelper("gai_prompt");
        // Only records with these ids that are still visible are loaded. Ids already hidden or
        // absent produce an empty result, and a repeated run changes nothing.
        List<Long> promptIds = Arrays.asList(
                2264660907890061312L, 2269116309620930560L, 2265268837727351808L,
                2265368801799318528L, 2261033703805299712L, 2261011204132580352L,
                2269596409026064384L, 2269121000194978816L, 2265271251859683328L,
                2264523647496501248L);
        QFilter[] promptQFilters = {
                new QFilter("id", "in", promptIds),
                new QFilter("isvisible", "=", Boolean.TRUE)
        };
        DynamicObject[] promptDynamicObjects = promptServiceHelper.load("id,isvisible", promptQFilters);
        if (promptDynamicObjects != null && promptDynamicObjects.length > 0) {
            for (DynamicObject promptDynamicObj : promptDynamicObjects) {
                promptDynamicObj.set("isvisible", Boolean.FALSE);
            }
            promptServiceHelper.save(promptDynamicObjects);
        }

        // process
        HRBaseServiceHelper processServiceHelper = new HRBaseServiceHelper("gai_process");
        List<Long> processIds = Arrays.asList(
                2403695658608489472L, 2362506725510322176L, 2375661274806744064L,
                2376950304651358208L, 2356003751799791616L, 2371950995551824896L,
                2265338406156381184L, 2269126097834619904L, 2280654032932451328L,
                2305828497861390336L);
        QFilter[] processQFilters = {
                new QFilter("id", "in", processIds),
                new QFilter("isvisible", "=", Boolean.TRUE)
        };
        DynamicObject[] processDynamicObjects = processServiceHelper.load("id,isvisible", processQFilters);
        if (processDynamicObjects != null && processDynamicObjects.length > 0) {
            for (DynamicObject processDynamicObj : processDynamicObjects) {
                processDynamicObj.set("isvisible", Boolean.FALSE);
            }
            processServiceHelper.save(processDynamicObjects);
        }

        // aicc_service
        HRBaseServiceHelper accServiceHelper = new HRBaseServiceHelper("aicc_service");
        List<Long> accServiceIds = Arrays.asList(2439417183332443136L, 2393646532306940928L);
        QFilter accEmptyQFilter = new QFilter("entryentity.modelurl", "!=", null);
        accEmptyQFilter.and(new QFilter("entryentity.modelurl", "!=", " "));
        QFilter[] accQFilters = {
                new QFilter("id", "in", accServiceIds),
                accEmptyQFilter
        };

        // Every entry of each loaded service gets a single space as its modelurl, not null. A
        // single space is the same blank value the filter above checks against.
        DynamicObject[] accServiceDys = accServiceHelper.load("id,entryentity.modelurl", accQFilters);
        if (accServiceDys != null && accServiceDys.length > 0) {
            for (DynamicObject accServiceDy : accServiceDys) {
                DynamicObjectCollection dynamicObjects = accServiceDy.getDynamicObjectCollection("entryentity");
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("modelurl"," ");
                    }
                }
            }
            accServiceHelper.save(accServiceDys);
        }
    }

    /**
     * 将当前定时任务禁用
     */
    private void disableSchedule() {
        // Setting fstatus to 0 on the sys route stops this schedule from firing again. It is
        // called only when the environment check fails.
        String sql = "update T_SCH_SCHEDULE set fstatus = 0 where FNUMBER = '" + SCHEDULE_NUMBER + "'";
        HRDBUtil.execute(new DBRoute("sys"), sql, new String[0]);
        LOGGER.info("XKBDUpdateAllocationTypeTask: schedule [{}] disabled.", SCHEDULE_NUMBER);
    }
}
