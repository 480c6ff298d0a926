/*
 * Pulls change records for one coordination scene and app, turns them into verification bills, and
 * effects, marks or unmarks those bills. pullAndGenerate loops over batches. Each batch first
 * replays ids queued in the priority-record entity; otherwise it builds a modify-time window from
 * the scene config. pullAndGenerateByFilters then loads the records, prepares the context, lets
 * subclasses build bills and apply rules, and finally advances the cursor or clears the queue.
 * Effecting runs on pool threads per employee and business object, holding back bills that sort
 * after an older unfinished bill. An app-cache flag marks a run in progress, and the scene config
 * row keeps the last pull date and the latest failure text.
 */
package kd.hr.hbp.business.coordination.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;
import kd.hr.hbp.business.coordination.api.ext.VerifBillBeforeSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.CoordThreadTaskTypeEnum;
import kd.hr.hbp.business.coordination.model.CoordUnifiedTaskType;
import kd.hr.hbp.business.coordination.model.VerifBillComparator;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStatusCodeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCoordServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.time.CostTimeHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <h3>数据协同基础服务抽象。</h3>
 * <p>
 *     1. 作用：为数据协同SPI方式提供流程框架支撑<br/>
 *     2. 注意：泛型T为数据协同计算上下文，从Prepare到Save全链路使用，由newCoordContext创建<br/>
 * </p>
 * 
 */
public abstract class AbstractHrDataCoordService<T extends CoordContext> implements HrDataCoordService {

    private static final Log LOG = LogFactory.getLog(AbstractHrDataCoordService.class);

    /**
     * Lazily cached batch size. Zero means not read yet; batchSize() replaces it on first use with
     * the configured value or 50.
     */
    private int batchSize;

    /**
     * Shared by pullAndGenerate and pullAndGenerateByFilters to log elapsed time per step.
     * pullAndGenerate opens a nested timing span and logs the total in its finally block.
     */
    protected final CostTimeHelper costTimeHelper = CostTimeHelper.create(AbstractHrDataCoordService.class);

    /**
     * Looks up the extension registered for clazz under the name sceneNumber + "_" + coordAppId,
     * so scene "S1" and app "A1" resolve the extension named "S1_A1". What happens when none is
     * registered is up to ExtensionFactory.
     */
    public static <T extends HrDataCoordService> T matchService(String sceneNumber, String coordAppId,
        Class<T> clazz) {
        ExtensionFactory<T> FACTORY = ExtensionFactory.getExtensionFacotry(clazz);
        String name = sceneNumber + "_" + coordAppId;
        return FACTORY.getExtension(name);
    }

    @Override
    public void pullAndGenerate() {
        costTimeHelper.nestedStart(false);
        // The key, built as "HrDataCoordService_<scene>@<app>", is what isInProcess reads, so
        // other callers see a run as active while the value "1" is stored under it.
        String cacheKeyInProcess = cacheKeyInProcess();
        IAppCache cache = AppCache.get("hbp");

        T context;
        try {
            // Each pass re-puts the in-process flag with a 180-second life before doing its work,
            // so a long run refreshes the flag once per batch. The finally block removes it
            // whatever the outcome.
            do {
                // 缓存3分钟
                cache.put(cacheKeyInProcess, "1", 180);

                // 查询优先批数据的变动记录id
                List<Long> priorityChgRecordIds = this.findPriorityChgRecordIds();
                // Queued priority ids win over the time cursor. While the queue holds rows, each
                // pass works on at most batchSize ids plus the remaining ids of the last employee
                // read, and the cursor is not consulted.
                if (!CollectionUtils.isEmpty(priorityChgRecordIds)) {
                    // 有优先批数据，抽取优先批数据的变动记录进行处理
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("id", "in", priorityChgRecordIds));
                    context = newCoordContext(filters);
                } else {

                    // 基于当前时间游标进行拉取
                    Date now = new Date();
                    // The same now value feeds both the filter window and the context. The pull
                    // date saved later by updateLastPullDate therefore matches the upper bound
                    // this batch used, minus the 5-second slack.
                    List<QFilter> filters = generateFiltersByTimeCursor(now);

                    // A null filter list means queryLastPullDate found no usable start point,
                    // having already written a failure message if the config row exists. The run
                    // ends quietly, and finally still drops the in-process flag.
                    if (filters == null) {
                        return;
                    }
                    context = newCoordContext(filters, now);

                }

                // pullAndGenerateByFilters sets a result on the context only after bills were
                // generated; an early return leaves the result as newCoordContext created it. The
                // loop repeats while a result exists or the context has switched to a priority
                // batch.
                pullAndGenerateByFilters(context);

                // Failures recorded in the context become an exception here, so the catch below
                // stores them in the scene config failmsg and the loop stops.
                if (!StringUtils.isEmpty(context.getFailMessage())) {
                    throw new KDBizException(context.getFailMessage());
                }
                // A priority pass that generated nothing drops its queued ids, so the next pass moves on.
                if (context.isPriorityBatch() && context.getResult() == null) {
                    clearPriorityChgRecordIds(priorityChgRecordIds);
                }
            } while (context.getResult() != null || context.isPriorityBatch());
        } catch (Exception ex) {
            // Exceptions are not rethrown. The stack trace, prefixed with the request trace id, is
            // written to the scene config through pullAndGenerateFailed, and the caller sees a
            // normal return.
            LOG.error("{}({})Error occurs when AbstractHrDataCoordService.pullAndGenerate",
                HRLogTypeEnum.TYPE_HRCOORD.getDesc(), HRLogTypeEnum.TYPE_HRCOORD.getMainTypeKey(), ex);
            pullAndGenerateFailed("traceid: [" + RequestContext.getOrCreate().getTraceId() + "]"
                + ExceptionUtils.getStackTrace(ex));
        } finally {
            cache.remove(cacheKeyInProcess);

            LOG.info("{}({}) end TotalCostTime:{};", HRLogTypeEnum.TYPE_HRCOORD.getDesc(),
                HRLogTypeEnum.TYPE_HRCOORD.getMainTypeKey(), costTimeHelper.getTotalCostTime());

        }

    }

    /**
     * 收集错误信息
     *
     * @param message 错误信息
     */
    private void pullAndGenerateFailed(String message) {
        // Loads only the id and failmsg of the config row matching this scene and app. When no
        // such row exists the message is dropped.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject sceneConfig = serviceHelper.loadOne("id,failmsg", new QFilter[] {
            new QFilter("scene.number", "=", sceneNumber()), new QFilter("coordapp.number", "=", coordAppId())});
        // Messages longer than 9999 characters are cut to their first 9999, so a 12000-character
        // stack trace keeps characters 0 to 9998 only.
        if (sceneConfig != null) {
            // 截断超长的错误信息
            if (message.length() > 9999) {
                message = message.substring(0, 9999);
            }
            sceneConfig.set("failmsg", message);
            serviceHelper.saveOne(sceneConfig);
        }
    }

    @Override
    public Map<String, Object> retryPullAndGenerate(String bizObjectType, List<Long> verifBillIds) {
        // Bills are grouped by change record id. Those ids become the record filter, and the
        // grouping itself is handed to the context together with the filters.
        Map<Long, List<DynamicObject>> billsOfChgRecord = queryVerifBillsByIdGroupByChgRecordId(bizObjectType, verifBillIds);
        if (CollectionUtils.isEmpty(billsOfChgRecord)) {
            return Maps.newHashMap();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", billsOfChgRecord.keySet()));
        T context = newCoordContext(filters, billsOfChgRecord);
        context.setObjectType(bizObjectType); // 指定业务对象类型进行生成，没有则进行全量拉取
        pullAndGenerateByFilters(context);
        // Returns whatever result pullAndGenerateByFilters stored on the context. When it returned
        // before generating, this is the result newCoordContext produced.
        return context.getResult();
    }

    @Override
    public Map<String, Object> effectVerifBill(DynamicObject verifBill) {
        // The result carries "success" and, on failure, a "message".
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        String verifBillType = verifBill.getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(verifBillType);

        // 存在更早日期且未处理完成的核定单时，本次生效失败并且状态为待前一个
        boolean reloaded = false;
        DataEntityPropertyCollection properties = verifBill.getDataEntityType().getProperties();
        // The bill passed in may be a partial object; if any field the check and the effect need
        // is missing, it is reloaded in full. reloaded records this so the later reload before
        // effecting is skipped. A bill that can no longer be found fails with a not-found message.
        if (!properties.containsKey("coordruleparam") || !properties.containsKey("coordbizobject") || !properties.containsKey("dealresult")
            || !properties.containsKey("statuscode") || !properties.containsKey("retrytimes")) {
            verifBill = serviceHelper.loadOne(verifBill.get("id"));
            if (verifBill == null) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString("数据不存在", "AbstractHrDataCoordService_3", "hrmp-hbp-business"));
                return result;
            }
            reloaded = true;
        }
        Date date = verifBill.getDate("coordruleparam.effecttime_z");
        // Finds unfinished bills (deal result neither DONE nor NO_NEED) of the same business
        // object and employee whose effect time is not later than this bill's. Because the date
        // filter also admits same-time bills, VerifBillComparator decides which ones really come
        // first.
        DynamicObject[] objects = serviceHelper.queryOriginalArray("id,coordruleparam.effecttime_z,coordruleparam.eventseq_z,coordruleparam.flowtype_y,revokedbillid", new QFilter[] {
            new QFilter("coordruleparam.effecttime_z", "<=", date), new QFilter("coordbizobject.id", "=", verifBill.get("coordbizobject.id")),
            new QFilter("coordruleparam.employee.id", "=", verifBill.getLong("coordruleparam.employee.id")),
            new QFilter("dealresult", "not in", new String[] {VerifBillDealResultEnum.DONE.getValue(), VerifBillDealResultEnum.NO_NEED.getValue()})});
        boolean failed = false;
        if (!ArrayUtils.isEmpty(objects)) {
            for (DynamicObject object : objects) {
                // Any such bill that VerifBillComparator places before this one blocks the effect.
                // The bill is saved as FAIL with status WAIT_FOR_PREV and the shared message, and
                // no business data is written.
                if (new VerifBillComparator().compare(object, verifBill) < 0) {
                    failed = true;
                    break;
                }
            }
        }
        if (failed) {
            String message = ResManager.loadKDString(
                "操作失败：存在更早日期且未处理完成的员工变动数据。请先处理之前的变动（一次变动会产生流入、流出两条数据，需优先处理流出）。\n"
                    + "你可在“全部待办”数据中用工号和默认查询条件快速筛选出所有未处理的员工变动。",
                "AbstractHrDataCoordService_0", "hrmp-hbp-business");
            LOG.info("AbstractHrDataCoordService.effectVerifBill, message is: {}", message);
            verifBill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
            verifBill.set("statuscode", VerifBillStatusCodeEnum.WAIT_FOR_PREV.getValue());
            verifBill.set("failmsg", message);
            serviceHelper.saveOne(verifBill);
            result.put("success", false);
            result.put("message", message);
            return result;
        }
        // A bill that was not reloaded above is reloaded now, so the effect works on the full
        // current row after the check.
        if (!reloaded) {
            // 校验通过后，生效之前重新加载一遍核定单
            verifBill = serviceHelper.loadOne(verifBill.get("id"));
        }
        // Runs the same grouped, threaded effect used for batches, on a one-element list.
        // Afterwards the bill's dealresult decides success, and its failmsg becomes the message
        // when the result is not DONE.
        checkPreDealResultAndEffect(serviceHelper, Lists.newArrayList(verifBill));

        if (!VerifBillDealResultEnum.DONE.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))) {
            result.put("message", verifBill.getString("failmsg"));
            result.put("success", false);
        } else {
            result.put("success", true);
        }

        return result;
    }

    @Override
    public Map<String, Object> effectVerifBills(String bizObjectType, List<Long> verifBillIds) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        // The business object number is mapped to its bill entity through hrcs_coordbizobject. An
        // unknown number fails without loading anything.
        String verifBillType = verifBillEntityName(bizObjectType);
        if (StringUtils.isEmpty(verifBillType)) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("业务对象类型不支持", "AbstractHrDataCoordService_2", "hrmp-hbp-business"));
            return result;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(verifBillType);
        // Bills are loaded by id, so ids that no longer exist are absent from both result lists.
        DynamicObject[] verifBills = serviceHelper.loadDynamicObjectArray(verifBillIds.toArray());
        List<DynamicObject> verifBillList = Arrays.asList(verifBills);
        checkPreDealResultAndEffect(serviceHelper, verifBillList);

        // 生效成功的核定单
        List<DynamicObject> successVerifBills = Lists.newArrayListWithCapacity(verifBillIds.size());
        // 生效失败的核定单
        List<DynamicObject> failVerifBills = Lists.newArrayListWithCapacity(verifBillIds.size());

        // 生效时已经修改了处理结果，这里直接按处理结果区分
        verifBillList.stream().forEach(verifBill -> {
            // The split reads dealresult as left on these same objects by
            // checkPreDealResultAndEffect. DONE goes to successVerifBills; anything else,
            // including bills held back as WAIT_FOR_PREV, goes to failVerifBills.
            if (VerifBillDealResultEnum.DONE.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))) {
                successVerifBills.add(verifBill);
            } else {
                failVerifBills.add(verifBill);
            }
        });

        result.put("failVerifBills", failVerifBills);
        result.put("successVerifBills", successVerifBills);
        if (!failVerifBills.isEmpty()) {
            result.put("message", ResManager.loadKDString("领域服务调用错误。", "AbstractHrDataCoordService_1", "hrmp-hbp-business"));
            result.put("success", false);
        } else {
            result.put("success", true);
        }

        return result;
    }

    /**
     * Effects a set of bills while keeping, for each employee and business object pair, the
     * VerifBillComparator order against unfinished bills outside the set. Returns once every group
     * task has finished, the wait times out, or the thread is interrupted; in the last two cases
     * tasks may still be running. An empty or null list does nothing.
     */
    protected void checkPreDealResultAndEffect(HRBaseServiceHelper serviceHelper, List<DynamicObject> verifBills) {
        if (CollectionUtils.isEmpty(verifBills)) {
            return;
        }
        // 按员工和业务对象分组核定单，同时按变动记录id分组
        Map<Long, List<DynamicObject>> billsOfChgRecord = Maps.newHashMapWithExpectedSize(verifBills.size());
        // Rows are employee ids and columns are business object ids, so each cell holds the bills
        // one task will effect in order.
        HashBasedTable<Long, Long, List<DynamicObject>> billGroups = HashBasedTable.create();
        // ids collects the input bill ids so the query for other unfinished bills can exclude
        // them.
        List<Long> ids = Lists.newArrayListWithExpectedSize(verifBills.size());
        for (DynamicObject verifBill : verifBills) {
            ids.add(verifBill.getLong("id"));
            long employeeId = verifBill.getLong("coordruleparam.employee.id");
            long objectId = verifBill.getLong("coordbizobject.id");
            List<DynamicObject> billList = billGroups.get(employeeId, objectId);
            if (billList == null) {
                billList = Lists.newArrayList();
                billGroups.put(employeeId, objectId, billList);
            }
            billList.add(verifBill);

            long chgRecordId = verifBill.getLong("coordruleparam.chgrecordid");
            List<DynamicObject> list = billsOfChgRecord.computeIfAbsent(chgRecordId, ky -> Lists.newLinkedList());
            list.add(verifBill);
        }

        // The context covers the change records behind these bills and receives the bill grouping.
        // prepareContext fills scene, object and blacklist data before any task starts, since
        // every group task shares this one context.
        T context = newCoordContext(Lists.newArrayList(new QFilter("id", "in", billsOfChgRecord.keySet())), billsOfChgRecord);
        prepareContext(context);

        // 查询同一员工和业务对象下其他未处理完成的核定单
        DynamicObject[] exitsUnDoneBills = serviceHelper.queryOriginalArray(
            "id,coordruleparam.effecttime_z,coordruleparam.eventseq_z,coordruleparam.employee.id,coordbizobject.id,coordruleparam.flowtype_y,revokedbillid",
            new QFilter[] {new QFilter("coordruleparam.employee.id", "in", billGroups.rowKeySet()),
                new QFilter("coordbizobject.id", "in", billGroups.columnKeySet()),
                new QFilter("id", "not in", ids),
                new QFilter("dealresult", "not in", new String[] {VerifBillDealResultEnum.DONE.getValue(), VerifBillDealResultEnum.NO_NEED.getValue()})});

        // 每个员工和业务对象只保留最早的未处理完成的核定单
        VerifBillComparator comparator = new VerifBillComparator();
        // The query filters employees and objects as two separate in-lists, so it can return pairs
        // that form no group here; those land in this table but no cell ever looks them up. For
        // each pair only the bill VerifBillComparator puts first is kept. For example, of bills X
        // and Y for one pair where Y sorts first, Y remains.
        HashBasedTable<Long, Long, DynamicObject> exitsUnDoneBillMap = HashBasedTable.create();
        for (DynamicObject verifBill : exitsUnDoneBills) {
            ids.add(verifBill.getLong("id"));

            long employeeId = verifBill.getLong("coordruleparam.employee.id");
            long objectId = verifBill.getLong("coordbizobject.id");
            DynamicObject oldBill = exitsUnDoneBillMap.get(employeeId, objectId);
            if (oldBill == null) {
                exitsUnDoneBillMap.put(employeeId, objectId, verifBill);
            } else {
                // 当前数据更前，覆盖data
                if (comparator.compare(verifBill, oldBill) < 0) {
                    exitsUnDoneBillMap.put(employeeId, objectId, verifBill);
                }
            }
        }

        // The message is built once on the calling thread and passed to each task, which stores it
        // as failmsg on the bills it holds back.
        String message = ResManager
            .loadKDString("操作失败：存在更早日期且未处理完成的员工变动数据。请先处理之前的变动（一次变动会产生流入、流出两条数据，需优先处理流出）。\n"
                + "你可在“全部待办”数据中用工号和默认查询条件快速筛选出所有未处理的员工变动。", "AbstractHrDataCoordService_0", "hrmp-hbp-business");
        LOG.info("AbstractHrDataCoordService.checkPreDealResultAndEffect, message is: {}", message);
        // 使用多线程，按员工和业务对象分组生效
        CountDownLatch countDownLatch = new CountDownLatch(billGroups.size());
        // One task runs per cell, and each counts the latch down in finally, so a task that throws
        // still releases the wait. The caller's request and operation contexts are handed to the
        // executor with each task.
        for (Table.Cell<Long, Long, List<DynamicObject>> cell : billGroups.cellSet()) {
            CoordUnifiedTaskType taskType = new CoordUnifiedTaskType(CoordThreadTaskTypeEnum.COORD_EFFECT_CACHE);

            HRThreadExecutorService.execute(() -> {
                try {
                    doEffectVerifBillWithEmployee(cell, exitsUnDoneBillMap, context, comparator, message);
                } finally {
                    countDownLatch.countDown();
                }
            }, taskType, RequestContext.get(), OperationContext.get());

        }

        boolean await;
        try {
            // The wait limit grows with the group count: 3 groups allow 60 seconds in total. A
            // timeout only logs a warning before the method returns, and late tasks finish on
            // their own.
            await = countDownLatch.await(20L * billGroups.size(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error("checkPreDealResultAndEffect_await_error", e);
            return;
        }
        if (!await) {
            LOG.warn("checkPreDealResultAndEffect_await_too_long");
        }
    }

    @Override
    public Map<String, Object> markVerifBillDone(String bizObjectType, List<Long> verifBillIds) {
        // success starts as true and is set to false by either the status check or a save failure.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        Map<String, List<DynamicObject>> verifBillsOfBillType = queryVerifBillsGroupByEntityName(bizObjectType, verifBillIds);
        if (CollectionUtils.isEmpty(verifBillsOfBillType)) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单不存在", "AbstractHrDataCoordService_4", "hrmp-hbp-business"));
            return result;
        }

        List<DynamicObject> failVerifBills = Lists.newArrayListWithCapacity(verifBillIds.size());
        // Only bills still TO_COORDINATE, TO_DEAL or FAIL may be marked; others are removed from
        // their group lists and reported. The remaining bills are still marked and saved, so a
        // mixed request saves part of its bills and returns success false.
        verifBillsOfBillType.values().forEach(value -> {
            Iterator<DynamicObject> iterator = value.iterator();
            while (iterator.hasNext()) {
                DynamicObject verifBill = iterator.next();
                if (!VerifBillDealResultEnum.TO_COORDINATE.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))
                    && !VerifBillDealResultEnum.TO_DEAL.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))
                    && !VerifBillDealResultEnum.FAIL.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))) {
                    failVerifBills.add(verifBill);
                    iterator.remove();
                }
            }
        });
        if (!CollectionUtils.isEmpty(failVerifBills)) {
            // 仅待协同，待处理，生效失败才可以进行人工完成
            result.put("success", false);
            result.put("message", ResManager.loadKDString("处理结果校验失败", "AbstractHrDataCoordService_5", "hrmp-hbp-business"));
            result.put("failVerifBills", failVerifBills);
        }

        // 设置处理结果为已完成
        for (Map.Entry<String, List<DynamicObject>> entry : verifBillsOfBillType.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            for (DynamicObject object : entry.getValue()) {
                // The old deal result is kept in predealresult. unMarkVerifBillDone accepts only
                // DONE bills with a non-blank predealresult, so this copy is what makes the manual
                // mark reversible.
                object.set("predealresult", object.getString("dealresult"));
                object.set("dealresult", VerifBillDealResultEnum.DONE.getValue());
            }
        }

        // A save failure adds every bill meant to be saved to failVerifBills, alongside the bills
        // rejected earlier.
        try {
            saveVerifBills(verifBillsOfBillType);
        } catch (Exception exception) {
            // 系统异常导致的结果保存错误，非业务校验失败
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单保存失败", "AbstractHrDataCoordService_6", "hrmp-hbp-business"));
            failVerifBills
                .addAll(verifBillsOfBillType.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            result.put("failVerifBills", failVerifBills);
        }

        return result;
    }

    @Override
    public Map<String, Object> markVerifBillDone(DynamicObject[] verifBills) {
        // Marks DONE and keeps the previous result in predealresult, so these bills can be
        // unmarked later.
        return saveDealResult(verifBills, VerifBillDealResultEnum.DONE.getValue(), true);
    }

    @Override
    public Map<String, Object> markVerifBillDoneWithoutPre(DynamicObject[] verifBills) {
        // Marks DONE but clears predealresult, so unMarkVerifBillDone will reject these bills.
        return saveDealResult(verifBills, VerifBillDealResultEnum.DONE.getValue(), false);
    }

    @Override
    public Map<String, Object> markVerifBillFail(DynamicObject[] verifBills) {
        // Marks FAIL and clears predealresult.
        return saveDealResult(verifBills, VerifBillDealResultEnum.FAIL.getValue(), false);
    }

    @Override
    public Map<String, Object> unMarkVerifBillDone(String bizObjectType, List<Long> verifBillIds) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        Map<String, List<DynamicObject>> verifBillsOfBillType = queryVerifBillsGroupByEntityName(bizObjectType, verifBillIds);
        if (CollectionUtils.isEmpty(verifBillsOfBillType)) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单不存在", "AbstractHrDataCoordService_4", "hrmp-hbp-business"));
            return result;
        }

        List<DynamicObject> failVerifBills = Lists.newArrayListWithCapacity(verifBillIds.size());
        verifBillsOfBillType.values().forEach(value -> {
            Iterator<DynamicObject> iterator = value.iterator();
            while (iterator.hasNext()) {
                DynamicObject verifBill = iterator.next();
                // Only bills that are DONE and carry a predealresult, that is bills marked by
                // hand, may be reverted. Unlike the array overload, a single rejected bill stops
                // the whole request before anything is saved.
                if (!VerifBillDealResultEnum.DONE.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))
                    || StringUtils.isBlank(verifBill.getString("predealresult"))) {
                    failVerifBills.add(verifBill);
                    iterator.remove();
                }
            }
        });
        if (!CollectionUtils.isEmpty(failVerifBills)) {
            // 进行过人工修改为已完成才可以取消
            result.put("success", false);
            result.put("message", ResManager.loadKDString("非人工标记的数据不支持取消标记", "AbstractHrDataCoordService_7", "hrmp-hbp-business"));
            result.put("failVerifBills", failVerifBills);
            return result;
        }

        // 设置处理结果为以前的
        for (Map.Entry<String, List<DynamicObject>> entry : verifBillsOfBillType.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            for (DynamicObject object : entry.getValue()) {
                // Restores the result stored when the bill was marked; predealresult itself keeps
                // its value.
                object.set("dealresult", object.getString("predealresult"));
            }
        }

        try {
            saveVerifBills(verifBillsOfBillType);
        } catch (Exception exception) {
            // 系统异常导致的结果保存错误，非业务校验失败
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单保存失败", "AbstractHrDataCoordService_6", "hrmp-hbp-business"));
            failVerifBills
                .addAll(verifBillsOfBillType.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            result.put("failVerifBills", failVerifBills);
        }

        return result;
    }

    @Override
    public Map<String, Object> unMarkVerifBillDone(DynamicObject[] verifBills) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        // Bills missing either result field are reloaded by primary key, all with the entity type
        // of the first bill. An empty array skips the reload because anyMatch returns false.
        boolean reloadFlag = Arrays.stream(verifBills)
                .anyMatch(bill -> !bill.containsProperty("predealresult") || !bill.containsProperty("dealresult"));
        if (reloadFlag) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(verifBills[0].getDataEntityType().getName());
            verifBills = serviceHelper.loadDynamicObjectArray(Arrays.stream(verifBills).map(bill -> bill.getPkValue()).toArray());
        }

        List<DynamicObject> failVerifBills = Lists.newArrayListWithCapacity(verifBills.length);
        List<DynamicObject> verifBillList = Lists.newArrayList(verifBills);
        Iterator<DynamicObject> iterator = verifBillList.iterator();
        while (iterator.hasNext()) {
            DynamicObject verifBill = iterator.next();
            // Rejected bills are taken out and reported, but the rest are still restored and
            // saved. The call can therefore return success false after saving part of the bills.
            if (!VerifBillDealResultEnum.DONE.getValue().equalsIgnoreCase(verifBill.getString("dealresult"))
                || StringUtils.isBlank(verifBill.getString("predealresult"))) {
                failVerifBills.add(verifBill);
                iterator.remove();
            }
        }
        if (!failVerifBills.isEmpty()) {
            // 人工标记为已完成的才可以取消
            result.put("success", false);
            result.put("message", ResManager.loadKDString("非人工标记的数据不支持取消标记", "AbstractHrDataCoordService_7", "hrmp-hbp-business"));
            result.put("failVerifBills", failVerifBills);
        }

        // 设置处理结果为以前的
        Map<String, List<DynamicObject>> verifBillsOfBillType = Maps.newHashMapWithExpectedSize(4);
        for (DynamicObject object : verifBillList) {
            object.set("dealresult", object.getString("predealresult"));
            List<DynamicObject> objects = verifBillsOfBillType.computeIfAbsent(object.getDataEntityType().getName(),
                ky -> Lists.newArrayListWithExpectedSize(verifBillList.size()));
            objects.add(object);
        }

        try {
            saveVerifBills(verifBillsOfBillType);
        } catch (Exception exception) {
            // 系统异常导致的结果保存错误，非业务校验失败
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单保存失败", "AbstractHrDataCoordService_6", "hrmp-hbp-business"));
            failVerifBills
                .addAll(verifBillsOfBillType.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            result.put("failVerifBills", failVerifBills);
        }

        return result;
    }

    @Override
    public Map<Long, List<DynamicObject>> queryVerifBillByChgRecordId(String objectType, Long chgRecordId) {
        // Wraps the single id in a list. The result is keyed by change record id, and an empty
        // objectType searches every enabled bill type of the scene.
        return queryVerifBillsGroupByChgRecordId(objectType, Collections.singletonList(chgRecordId));
    }

    @Override
    public Map<String, Map<String, Object>> resolveVerifBillToMap(DynamicObject verifBill) {
        // groups maps a group alias to the field numbers it contains. numberOfAlias maps that
        // alias to the key used in the result map.
        Map<String, List<String>> groups = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> numberOfAlias = Maps.newHashMapWithExpectedSize(8);

        // Values that cannot be placed in a known group go under this key. It starts as
        // "extraparam" and is replaced by the number of any group whose grouptype is "2".
        String extraParamNumber = "extraparam";
        long objectTypeId = verifBill.getLong("coordbizobject.id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject coordBizObject = serviceHelper.loadOne(objectTypeId);
        DynamicObjectCollection fieldGroups = coordBizObject.getDynamicObjectCollection("fieldgroupentry");
        for (DynamicObject fieldGroup : fieldGroups) {
            String groupNumber = fieldGroup.getString("groupnumber");

            // For groupnumber "3", every field with realfields becomes its own pseudo-group: its
            // alias maps to the comma-split field list and its result key is the field's
            // fieldnumber. Realfields "a,b" under alias "x" with fieldnumber "f" yield groups x →
            // [a, b] and result key "f". Fields with empty realfields are skipped.
            if ("3".equals(groupNumber)) {
                // 分组编号为3时，按字段的实际字段进行分组
                DynamicObjectCollection fields = fieldGroup.getDynamicObjectCollection("fieldentry");
                for (DynamicObject field : fields) {
                    String fieldAlias = field.getString("fieldalias");
                    String realFields = field.getString("realfields");
                    if (StringUtils.isEmpty(realFields)) {
                        continue;
                    }
                    List<String> fieldNumbers = Lists.newArrayList(realFields.split(","));
                    groups.put(fieldAlias, fieldNumbers);
                    numberOfAlias.put(fieldAlias, field.getString("fieldnumber"));
                }
                continue;
            }

            if ("2".equals(fieldGroup.getString("grouptype"))) {
                extraParamNumber = groupNumber;
            }
            String groupAlias = fieldGroup.getString("alias");
            List<String> fieldNumbers = Lists.newArrayListWithExpectedSize(8);
            groups.put(groupAlias, fieldNumbers);
            numberOfAlias.put(groupAlias, groupNumber);
            DynamicObjectCollection fields = fieldGroup.getDynamicObjectCollection("fieldentry");
            for (DynamicObject field : fields) {
                String fieldNumber = field.getString("fieldnumber");
                fieldNumbers.add(fieldNumber);
            }
        }

        Map<String, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(8);
        String resultBase64 = verifBill.getString("resultbase64");
        if (!StringUtils.isEmpty(resultBase64)) {
            // Keys in the serialized map have the form name_alias. The text after the last '_' is
            // looked up as a group alias, and an unknown alias sends the name before '_' to the
            // extra group. Keys with no '_', or with it at position 0 or 1, stay whole in the
            // extra group: "amount_g1" with g1 known goes under g1's key as "amount", while "a_b"
            // stays "a_b".
            Map<String, Object> tempMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(resultBase64);
            for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
                String fullKey = entry.getKey();
                String group;
                String name;
                int index = fullKey.lastIndexOf('_');
                if (index <= 1) {
                    group = extraParamNumber;
                    name = fullKey;
                } else {
                    // 最后一个"_"之后为分组别名
                    String temp = fullKey.substring(index + 1);
                    group = numberOfAlias.get(temp);
                    group = group == null ? extraParamNumber : group;
                    name = fullKey.substring(0, index);
                }
                Map<String, Object> values = result.computeIfAbsent(group, ky -> Maps.newHashMapWithExpectedSize(8));
                values.put(name, entry.getValue());
            }
        }

        // Bill fields named field + '_' + alias are read next. They overwrite any value decoded
        // above for the same group and name, and fields the bill type does not define are skipped.
        DataEntityPropertyCollection properties = verifBill.getDataEntityType().getProperties();
        for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
            String groupAlias = entry.getKey();
            String groupNumber = numberOfAlias.get(groupAlias);
            Map<String, Object> map = result.computeIfAbsent(groupNumber, ky -> Maps.newHashMapWithExpectedSize(8));
            for (String field : entry.getValue()) {
                String propName = field + '_' + groupAlias;
                if (properties.containsKey(propName)) {
                    map.put(field, verifBill.get(propName));
                }
            }
        }

        // The extra group always receives bizextregister and versioncovertype from the business
        // object, unless decoded values already set them. Because of that, this group survives the
        // empty-group removal below.
        Map<String, Object> extraParams = result.computeIfAbsent(extraParamNumber, ky -> Maps.newHashMapWithExpectedSize(8));
        extraParams.putIfAbsent("bizextregister", coordBizObject.getString("bizextregister"));
        extraParams.putIfAbsent("versioncovertype", coordBizObject.getString("versioncovertype"));

        // Groups left without any entry are dropped.
        result.entrySet().removeIf(entry -> CollectionUtils.isEmpty(entry.getValue()));
        return result;
    }

    @Override
    public DynamicObject generateCoordSceneConf(Date startTime) {
        // Creates a scene config row for this service only when both the scene and the app number
        // exist; otherwise it returns null without saving.
        DynamicObject scene =
            new HRBaseServiceHelper("brm_scene").loadOne("id", new QFilter("number", "=", sceneNumber()));
        if (scene == null) {
            return null;
        }
        DynamicObject app =
            new HRBaseServiceHelper("bos_devportal_bizapp").loadOne("id", new QFilter("number", "=", coordAppId()));
        if (app == null) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject object = serviceHelper.generateEmptyDynamicObject();
        object.set("scene", scene);
        object.set("coordapp", app);
        // The row records the simple class name, the two entity names and startTime as the first
        // latestpulldate, with a fixed failmsg prompting a manual check.
        object.set("coordservice", getClass().getSimpleName());
        object.set("chgrecordtype", chgRecordEntityName());
        object.set("ruleparamtype", ruleParamEntityName());
        object.set("latestpulldate", startTime);
        object.set("failmsg", "Auto generate by system, manual check recommended");
        serviceHelper.saveOne(object);
        return object;
    }

    @Override
    public boolean isInProcess() {
        // True only while pullAndGenerate holds the flag. The flag expires 180 seconds after its
        // last refresh.
        return "1".equals(AppCache.get("hbp").get(this.cacheKeyInProcess(), String.class));
    }

    /**
     * 按条件模板生成核定单
     *
     * @param context 数据生成上下文
     */
    protected void pullAndGenerateByFilters(T context) {
        /* 1. 查询排序后的变动记录 */
        List<DynamicObject> sortedChgRecords = querySortChgRecords(context);
        // querySortChgRecords decides the batch. An empty list ends the pass with no result set,
        // which ends the pullAndGenerate loop unless a priority batch is active.
        if (CollectionUtils.isEmpty(sortedChgRecords)) {
            return;
        }
        Long[] pks;
        // A non-zero batch end index means more records were sorted than one batch handles. All of
        // them are queued in the priority entity with their sorted positions, and the pull date is
        // advanced at once. Only the first batchEndIndex records are handled now, and the context
        // switches to priority mode so the outer loop keeps draining the queue. With 120 sorted
        // records and an end index of 50, records 0–49 are processed here and all 120 are queued.
        if (context.getBatchEndIndex() != 0) {
            this.savePriorityChgRecord(sortedChgRecords);
            this.updateLastPullDate(context.getCurrentPullDate());
            pks = sortedChgRecords.subList(0, context.getBatchEndIndex()).stream().map(ele -> ele.getLong("id"))
                .toArray(Long[]::new);
            context.switchToPriorityBatch();
        } else {
            pks = sortedChgRecords.stream().map(ele -> ele.getLong("id")).toArray(Long[]::new);
        }
        LOG.debug("{}({})ChgRecordID:{}", HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getMainTypeKey(),
            HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getSubTypeKey(), pks);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(chgRecordEntityName());
        // 加载变动记录前先清除缓存
        IDataEntityType type = EntityMetadataCache.getDataEntityType(chgRecordEntityName());
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // 批量删除缓存
        cacheManager.removeByPrimaryKey(pks);

        DynamicObject[] chgRecords = serviceHelper.loadDynamicObjectArray(pks);
        if (ArrayUtils.isEmpty(chgRecords)) {
            return;
        }
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getMainTypeKey(), true,
            HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getSubTypeKey() + "chgRecords.length：" + chgRecords.length);

        // 生成器前对象准备
        this.prepareContext(context);
        // prepareContext failures are saved to the scene config and end the pass without
        // generating anything.
        String failMessage = context.getFailMessage();
        if (!StringUtils.isEmpty(failMessage)) {
            this.pullAndGenerateFailed(failMessage);
            return;
        }
        // 生成前自定义处理。
        Map<String, Object> prevResult = this.beforeGenerate(chgRecords, context);
        // beforeGenerate stops the pass only with a non-empty map whose "success" is false; a
        // missing key counts as true. When a priority batch stops, its queued ids are deleted, so
        // the same records are not retried on the next pass.
        if (!CollectionUtils.isEmpty(prevResult) && !MapUtils.getBooleanValue(prevResult, "success", true)) {
            String message = MapUtils.getString(prevResult, "message", "beforeGenerate failed");
            this.pullAndGenerateFailed(message);
            if (context.isPriorityBatch()) {
                clearPriorityChgRecordIds(Arrays.asList(pks));
            }
            return;
        }
        /* 2. 基于模板生成核定单对象 */
        Map<DynamicObject, Map<String, Object>> verifBills = this.generateVerifBills(chgRecords, context);
        // A null map from generateVerifBills ends the pass before the cursor moves or the queue is
        // cleared, and no result is set.
        if (verifBills == null) {
            return;
        }
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_GENVERIFBILL.getMainTypeKey(), true,
            HRLogTypeEnum.TYPE_HRCOORD_GENVERIFBILL.getSubTypeKey() + "verifBillIds:"
                + SerializationUtils.toJsonString(verifBills.keySet().stream().map(bill -> bill.getString("id"))
                    .collect(Collectors.toSet())));

        // Time-cursor runs move the cursor; priority runs instead remove the handled ids from the
        // queue.
        if (context.isTimeCursor()) {
            this.updateLastPullDate(context.getCurrentPullDate());
        } else if (context.isPriorityBatch()) {
            clearPriorityChgRecordIds(Arrays.asList(pks));
        }

        // The result is placed on the context before rules run, so pullAndGenerate sees a non-null
        // result whatever rule handling does. The stage moves to AFTER_STRATEGY_EXECUTE once rules
        // finish.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(verifBills.size());
        result.put("success", true);
        result.put("stage", VerifBillStageEnum.AFTER_CREATE);
        context.setResult(result);

        // 核定单生成后处理
        this.dealSpecialVerifBills(verifBills, context);

        // 应用核定规则
        this.dealCoordRuleForVerifBills(verifBills, context);

        result.put("stage", VerifBillStageEnum.AFTER_STRATEGY_EXECUTE);
    }

    /**
     * Trims the generated map in place before rules run, so dealCoordRuleForVerifBills never sees
     * the removed bills.
     */
    private void dealSpecialVerifBills(Map<DynamicObject, Map<String, Object>> verifBills, CoordContext context) {
        Map<String, Set<String>> skipValidateGroup = context.getSkipValidateGroup();
        Iterator<Map.Entry<DynamicObject, Map<String, Object>>> iterator = verifBills.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, Map<String, Object>> entry = iterator.next();
            DynamicObject verBill = entry.getKey();
            String dealResult = verBill.getString("dealresult");
            String dealWay = verBill.getString("dealway");
            // Bills that are already FAIL, or NO_NEED by deal way or by deal result, are dropped.
            if (VerifBillDealResultEnum.FAIL.getValue().equals(dealResult)
                || VerifBillDealWayEnum.NO_NEED.getValue().equalsIgnoreCase(dealWay)
                || VerifBillDealResultEnum.NO_NEED.getValue().equalsIgnoreCase(dealResult)) {
                // 失败或无需处理的核定单不参与后续规则处理
                iterator.remove();
                continue;
            }
            // Bills of the MSG_CHANGE and CHANGE_SUPPLE groups stay only if the context's
            // skip-validate map lists their group under their business object number. Bills of
            // every other group stay as they are.
            String bizObjNum = verBill.getString("coordbizobject.number");
            String groupKey = verBill.getString("group");

            // 仅信息变更、变动补录分组需要判断是否跳过校验，其他分组直接保留
            if (!EmpChangeGroupEnum.MSG_CHANGE.getGroup().equalsIgnoreCase(groupKey)
                && !EmpChangeGroupEnum.CHANGE_SUPPLE.getGroup().equalsIgnoreCase(groupKey)) {
                continue;
            }
            // 策略是否支持
            Set<String> skipGroup = skipValidateGroup.get(bizObjNum);
            if (skipGroup == null || !skipGroup.contains(groupKey)) {
                iterator.remove();
            }

        }

    }

    /**
     * Writes the business data through HRCoordServiceHelper first, then saves the bill at stage
     * AFTER_EFFECT in its own transaction. An exception from the first call leaves the bill
     * unsaved.
     */
    protected void doEffectVerifBill(DynamicObject verifBill, T context) {
        HRCoordServiceHelper.saveBizObjectService(verifBill);
        this.saveVerifBills(new DynamicObject[] {verifBill}, VerifBillStageEnum.AFTER_EFFECT, context);
    }

    /**
     * 在事务中保存核定单，保存前执行保存前处理器
     *
     * @param verifBillArr 核定单，多个实体
     * @param state 核定单目前所处状态阶段
     * @param context 上下文
     */
    protected void saveVerifBills(DynamicObject[] verifBillArr, VerifBillStageEnum state, T context) {
        // Joins or opens a transaction via TX.required, and the stage handlers run inside it, so
        // their changes commit or roll back together with the bills. Any exception marks rollback
        // and is rethrown as KDBizException carrying the original message; close runs in every
        // case.
        TXHandle required = TX.required();
        try {
            this.beforeVerifBillSave(verifBillArr, state, context);
            Map<String, List<DynamicObject>> verifBillsOfBillType = Arrays.stream(verifBillArr)
                .collect(Collectors.groupingBy(ele -> ele.getDataEntityType().getName()));
            // 核定单根据实体类型进行保存
            this.saveVerifBills(verifBillsOfBillType);
            required.commit();
        } catch (Exception ex) {
            required.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            required.close();
        }
    }

    /**
     * Saves per entity name, skipping empty lists. Within one entity, bills loaded from the
     * database are saved before new ones.
     */
    protected void saveVerifBills(Map<String, List<DynamicObject>> verifBillsMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : verifBillsMap.entrySet()) {
            List<DynamicObject> verifBills = entry.getValue();
            if (CollectionUtils.isEmpty(verifBills)) {
                continue;
            }

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());

            // 拆分为已存在和新增的核定单
            List<DynamicObject> oldList = new LinkedList<>();
            List<DynamicObject> newList = new LinkedList<>();
            for (DynamicObject verifBill : verifBills) {
                if (verifBill.getDataEntityState().getFromDatabase()) {
                    oldList.add(verifBill);
                } else {
                    newList.add(verifBill);
                }
            }
            if (!CollectionUtils.isEmpty(oldList)) {
                // 修改后再保存新增的
                serviceHelper.save(oldList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(newList)) {
                serviceHelper.save(newList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Fills the context with scene, app, cloud and entity names. It then loads the enabled
     * business objects (all of them, or only the one named by the context's object type) and lets
     * HRCoordServiceHelper add scene parameters.
     */
    protected void prepareContext(T context) {
        context.setSceneNumber(sceneNumber());
        context.setBizApp(coordAppId());
        context.setCloudId(coordCloudId());
        context.setChgRecordType(chgRecordEntityName());
        context.setRuleParamType(ruleParamEntityName());
        DynamicObject[] bizObjects = this.coordBizObjects(context.getObjectType());
        context.initCoordObjects(bizObjects);
        HRCoordServiceHelper.prepareSceneParam(context);

        // 设置黑名单
        DynamicObject[] dynamicObjects = HRCoordServiceHelper.queryBlackList();
        // The blacklist is keyed by bill type number, each holding a set of change event numbers.
        // When the helper returns null, the context's blacklist is left unset.
        if (dynamicObjects != null) {
            Map<String, Set<String>> blackChgEventMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String chgEventNum = dynamicObject.getString("chgevent.number");
                String bizObjNum = dynamicObject.getString("verifbilltype.number");
                Set<String> chgEventNumSet = blackChgEventMap.computeIfAbsent(bizObjNum,
                    k -> Sets.newHashSetWithExpectedSize(4));
                chgEventNumSet.add(chgEventNum);
            }
            context.setBlackChgEventMap(blackChgEventMap);
        }

        // 设置员工协同配置
        Set<Long> coordBizObjectIds = Arrays.stream(bizObjects).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> empCoordConfigMap =
            HRCoordServiceHelper.queryEmpCoordConfigByBizObjects(coordBizObjectIds);
        context.setEmpCoordConfigMap(empCoordConfigMap);
    }

    /**
     * Returns the bill entity number configured for a business object number, or null when no
     * object matches.
     */
    protected String verifBillEntityName(String bizObjectType) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject bizObject = serviceHelper.queryOriginalOne("id,name,verifbilltype.number",
            new QFilter("number", "=", bizObjectType).toArray());
        if (bizObject == null) {
            return null;
        }
        return bizObject.getString("verifbilltype.number");
    }

    /**
     * Returns the enabled business objects of this scene and app; an empty type means no number
     * filter.
     */
    protected DynamicObject[] coordBizObjects(String bizObjectType) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
        filters.add(new QFilter("scene.number", "=", sceneNumber()));
        filters.add(new QFilter("coordapp.number", "=", coordAppId()));
        if (!StringUtils.isEmpty(bizObjectType)) {
            filters.add(new QFilter("number", "=", bizObjectType));
        }
        filters.add(new QFilter("enable", "=", "1"));

        return serviceHelper.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
    }

    /**
     * With no type, queries every distinct bill entity used by the scene's enabled objects and
     * merges their bills by change record id. With a type, an unknown type throws COORD-0001, and
     * finding no bills gives an empty map.
     */
    protected Map<Long, List<DynamicObject>> queryVerifBillsGroupByChgRecordId(String bizObjectType,
        List<Long> chgRecordIds) {
        if (StringUtils.isEmpty(bizObjectType)) {
            DynamicObject[] objectTypes = coordBizObjects(bizObjectType);
            if (ArrayUtils.isEmpty(objectTypes)) {
                return Maps.newHashMap();
            }
            Set<String> billTypes = Sets.newHashSetWithExpectedSize(objectTypes.length);
            for (DynamicObject object : objectTypes) {
                billTypes.add(object.getString("verifbilltype.number"));
            }
            Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(chgRecordIds.size());
            for (String billType : billTypes) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billType);
                DynamicObject[] objects = serviceHelper.loadDynamicObjectArray(
                    new QFilter("coordruleparam.chgrecordid", "in", chgRecordIds).toArray());
                for (DynamicObject object : objects) {
                    List<DynamicObject> bills = result.computeIfAbsent(object.getLong("coordruleparam.chgrecordid"),
                        ky -> Lists.newArrayListWithExpectedSize(billTypes.size()));
                    bills.add(object);
                }
            }
            return result;
        } else {
            String billEntityName = this.verifBillEntityName(bizObjectType);
            if (StringUtils.isEmpty(billEntityName)) {
                throw new KDBizException(
                    new ErrorCode("COORD-0001", "biz object type " + bizObjectType + "not supported"));
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityName);
            DynamicObject[] objects = serviceHelper.loadDynamicObjectArray(
                new QFilter("coordruleparam.chgrecordid", "in", chgRecordIds).toArray());
            if (ArrayUtils.isEmpty(objects)) {
                return Maps.newHashMap();
            }
            return Arrays.stream(objects)
                .collect(Collectors.groupingBy(ele -> ele.getLong("coordruleparam.chgrecordid")));
        }
    }

    /**
     * Same lookup as queryVerifBillsGroupByChgRecordId, but selects bills by their own ids; the
     * result is still keyed by change record id.
     */
    protected Map<Long, List<DynamicObject>> queryVerifBillsByIdGroupByChgRecordId(String bizObjectType,
        List<Long> ids) {
        if (StringUtils.isEmpty(bizObjectType)) {
            DynamicObject[] objectTypes = coordBizObjects(bizObjectType);
            if (ArrayUtils.isEmpty(objectTypes)) {
                return Maps.newHashMap();
            }
            Set<String> billTypes = Sets.newHashSetWithExpectedSize(objectTypes.length);
            for (DynamicObject object : objectTypes) {
                billTypes.add(object.getString("verifbilltype.number"));
            }
            Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(ids.size());
            for (String billType : billTypes) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billType);
                DynamicObject[] objects =
                    serviceHelper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
                for (DynamicObject object : objects) {
                    List<DynamicObject> bills = result.computeIfAbsent(object.getLong("coordruleparam.chgrecordid"),
                        ky -> Lists.newArrayListWithExpectedSize(billTypes.size()));
                    bills.add(object);
                }
            }
            return result;
        } else {
            String billEntityName = this.verifBillEntityName(bizObjectType);
            if (StringUtils.isEmpty(billEntityName)) {
                throw new KDBizException(
                        new ErrorCode("COORD-0001", "biz object type " + bizObjectType + "not supported"));
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityName);
            DynamicObject[] objects =
                    serviceHelper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
            if (ArrayUtils.isEmpty(objects)) {
                return Maps.newHashMap();
            }
            return Arrays.stream(objects)
                    .collect(Collectors.groupingBy(ele -> ele.getLong("coordruleparam.chgrecordid")));
        }
    }

    @Override
    public DynamicObject[] queryVerifBillsByIds(String verEntityNum, List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(verEntityNum);
        return serviceHelper
                .loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * With no type, the overload below searches all enabled business objects of the scene. With a
     * type, that one entity's bills are returned under its name, even when none were found.
     */
    protected Map<String, List<DynamicObject>> queryVerifBillsGroupByEntityName(String bizObjectType,
        List<Long> verifBillIds) {
        if (StringUtils.isEmpty(bizObjectType)) {
            DynamicObject[] objectTypes = coordBizObjects(bizObjectType);
            return this.queryVerifBillsGroupByEntityName(Arrays.asList(objectTypes),
                Lists.newArrayList(new QFilter("id", "in", verifBillIds)));
        } else {
            String billEntityName = this.verifBillEntityName(bizObjectType);
            if (StringUtils.isEmpty(billEntityName)) {
                throw new KDBizException(
                    new ErrorCode("COORD-0001", "biz object type " + bizObjectType + "not supported"));
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityName);
            DynamicObject[] objects =
                serviceHelper.loadDynamicObjectArray(new QFilter("id", "in", verifBillIds).toArray());
            Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(verifBillIds.size());
            // Wrapping in an ArrayList lets callers remove entries through an iterator while
            // filtering.
            result.put(billEntityName, Lists.newArrayList(objects));

            return result;
        }
    }

    protected Map<String, List<DynamicObject>> queryVerifBillsGroupByEntityName(Collection<DynamicObject> objectTypes,
        List<QFilter> filters) {
        // Passes an empty property list.
        return this.queryVerifBillsGroupByEntityName(objectTypes, filters, "");
    }

    /**
     * Groups business object ids by their bill entity, then runs one load per entity with the
     * caller's filters plus a coordbizobject.id filter. Entities with no hits are left out of the
     * result.
     */
    protected Map<String, List<DynamicObject>> queryVerifBillsGroupByEntityName(Collection<DynamicObject> objectTypes,
        List<QFilter> filters, String properties) {
        if (CollectionUtils.isEmpty(objectTypes)) {
            return Maps.newHashMap();
        }
        Map<String, List<Long>> billTypes = Maps.newHashMapWithExpectedSize(objectTypes.size());
        for (DynamicObject object : objectTypes) {
            List<Long> objectIds = billTypes.computeIfAbsent(object.getString("verifbilltype.number"),
                ky -> Lists.newArrayListWithExpectedSize(objectTypes.size()));
            objectIds.add(object.getLong("id"));
        }

        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(8);
        // The array has one slot more than the caller's filters, and that last slot is overwritten
        // with each entity's object-id filter. Two caller filters, for example, give an array of
        // three whose third entry changes per entity.
        QFilter[] filterArray = new QFilter[filters.size() + 1];
        int index = 0;
        for (; index < filters.size(); index++) {
            filterArray[index] = filters.get(index);
        }
        for (Map.Entry<String, List<Long>> entry : billTypes.entrySet()) {
            String billType = entry.getKey();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billType);
            filterArray[index] = new QFilter("coordbizobject.id", "in", entry.getValue());
            DynamicObject[] objects = serviceHelper.loadDynamicObjectArray(filterArray);
            if (!ArrayUtils.isEmpty(objects)) {
                result.put(billType, Lists.newArrayList(objects));
            }
        }
        return result;
    }

    /**
     * Only configured values above zero are accepted; a missing row or a zero or negative value
     * gives 50. Either value is then cached for the life of this instance.
     */
    protected int batchSize() {
        if (this.batchSize == 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
            DynamicObject sceneConfig = serviceHelper.loadOne("batchsize", new QFilter[] {
                new QFilter("scene.number", "=", sceneNumber()), new QFilter("coordapp.number", "=", coordAppId())});
            if (sceneConfig != null) {
                int batchSizeDB = sceneConfig.getInt("batchsize");
                if (batchSizeDB > 0) {
                    this.batchSize = batchSizeDB;
                    return batchSizeDB;
                }
            }
            this.batchSize = 50;
        }
        return this.batchSize;
    }

    /**
     * 在保存核定单前，执行上下文中对应阶段的保存前处理器
     *
     * @param verifBillArr 核定单集合
     * @param stage 核定单目前所处状态阶段
     * @param context 上下文
     */
    protected void beforeVerifBillSave(DynamicObject[] verifBillArr, VerifBillStageEnum stage, T context) {
        // Handlers registered on the context for this stage run in list order on the same array,
        // before grouping and saving.
        List<VerifBillBeforeSaveHandler> handlers = context.verifyBillBeforeSaveHandler(stage);
        if (!CollectionUtils.isEmpty(handlers)) {
            for (VerifBillBeforeSaveHandler handler : handlers) {
                handler.beforeSave(verifBillArr, stage, context);
            }
        }
    }

    /**
     * 按照核定单模板生成核定单
     *
     * @return 所有核定单
     * @param chgRecords 变动记录
     * @param context 上下文
     */
    protected abstract Map<DynamicObject, Map<String, Object>> generateVerifBills(DynamicObject[] chgRecords,
        T context);

    /**
     * 查询排序后的变动记录
     *
     * @return 排序后的变动记录
     * @param context 上下文
     */
    protected abstract List<DynamicObject> querySortChgRecords(T context);

    /**
     * 构建一个基础的核定单上下文对象
     *
     * @return 核定上下文
     * @param filters 过滤条件
     */
    protected abstract T newCoordContext(List<QFilter> filters);

    /**
     * 构建一个增量拉取的上下文对象
     *
     * @return 核定上下文
     * @param filters 过滤条件
     * @param currentPullDate 本次拉取时间
     */
    protected abstract T newCoordContext(List<QFilter> filters, Date currentPullDate);

    /**
     * 构建一个基础的核定单上下文对象
     *
     * @return 核定上下文
     * @param filters 过滤条件
     * @param billsOfChgRecord 按变动记录id分组的核定单
     */
    protected abstract T newCoordContext(List<QFilter> filters, Map<Long, List<DynamicObject>> billsOfChgRecord);

    /**
     * Entity of the change records. It is used to load and evict records, written into a generated
     * scene config and placed on the context.
     */
    protected abstract String chgRecordEntityName();

    /**
     * Entity of the rule parameters, placed on the context and written into a generated scene
     * config.
     */
    protected abstract String ruleParamEntityName();

    /**
     * 核定单生成前处理 generating - before
     * 建议处理：扩展等额外逻辑、数据校验
     *
     * @param chgRecords 变动记录
     * @param context 数据生成器上下文
     * @return 处理结果，success为false时终止本流程，message为失败信息
     */
    protected abstract Map<String, Object> beforeGenerate(DynamicObject[] chgRecords, T context);

    /**
     * 基于核定单使用核定规则策略来实际生成和修改业务数据
     * 
     * @param verifBills 核定单集合和办理结果的映射
     * @param context 上下文
     * @return 处理结果
     */
    protected abstract Map<String, Object> dealCoordRuleForVerifBills(Map<DynamicObject, Map<String, Object>> verifBills,
        T context);

    /**
     * Shared by the three array markers: optionally reloads partial bills, writes dealResult,
     * keeps or clears the previous result, then saves per entity. Unlike the id-based methods, it
     * checks no current deal result, so any bill can be marked. An empty array skips the reload.
     */
    protected Map<String, Object> saveDealResult(DynamicObject[] verifBills, String dealResult, boolean isPre) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);

        boolean reloadFlag = Arrays.stream(verifBills)
                .anyMatch(bill -> !bill.containsProperty("predealresult") || !bill.containsProperty("dealresult"));
        if (reloadFlag) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(verifBills[0].getDataEntityType().getName());
            verifBills = serviceHelper.loadDynamicObjectArray(Arrays.stream(verifBills).map(bill -> bill.getPkValue()).toArray());
        }

        List<DynamicObject> failVerifBills = Lists.newArrayListWithCapacity(verifBills.length);

        // 设置处理结果为新的
        List<DynamicObject> verifBillList = Lists.newArrayList(verifBills);
        Map<String, List<DynamicObject>> verifBillsOfBillType = Maps.newHashMapWithExpectedSize(4);
        for (DynamicObject object : verifBillList) {
            // isPre true copies the old result to predealresult so unMarkVerifBillDone can restore
            // it. False clears it, which makes later unmarking fail.
            if (isPre) {
                object.set("predealresult", object.getString("dealresult"));
            } else {
                object.set("predealresult", null);
            }
            object.set("dealresult", dealResult);
            List<DynamicObject> objects = verifBillsOfBillType.computeIfAbsent(object.getDataEntityType().getName(),
                ky -> Lists.newArrayListWithExpectedSize(verifBillList.size()));
            objects.add(object);
        }

        // A save error reports all bills as failed and returns success false.
        try {
            saveVerifBills(verifBillsOfBillType);
        } catch (Exception exception) {
            // 系统异常导致的结果保存错误，非业务校验失败
            result.put("success", false);
            result.put("message", ResManager.loadKDString("核定单保存失败", "AbstractHrDataCoordService_6", "hrmp-hbp-business"));
            failVerifBills
                .addAll(verifBillsOfBillType.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            result.put("failVerifBills", failVerifBills);
            return result;
        }

        return result;
    }

    /**
     * Deletes queued rows of this scene and app for the given record ids.
     */
    private void clearPriorityChgRecordIds(List<Long> priorityChgRecordIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordprichgrecord");
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("chgrecordid", "in", priorityChgRecordIds),
            new QFilter("scenenumber", "=", this.sceneNumber()), new QFilter("coordappid", "=", this.coordAppId())});
    }

    /**
     * Reads the first batchSize queued rows in index order. Because the batch may cut through one
     * employee's records, it then queries up to batchSize rows for the employee of the last row
     * read and appends them. Ids from the first read can therefore appear twice; the list only
     * feeds an "in" filter. With a batch size of 50, if row 49 belongs to employee E with 5 queued
     * rows, the list holds 55 entries.
     */
    private List<Long> findPriorityChgRecordIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordprichgrecord");
        DataSet rows =
            serviceHelper.queryDataSet("AbstractHrDataCoordService.findPriorityChgRecordIds", "chgrecordid,employeeid",
                new QFilter[] {new QFilter("scenenumber", "=", this.sceneNumber()),
                    new QFilter("coordappid", "=", this.coordAppId())},
                "index", this.batchSize());
        List<Long> result = new LinkedList<>();
        // employeeId ends as the value of the last row read, or null if there were no rows.
        Long employeeId = null;
        try {
            while (rows.hasNext()) {
                Row row = rows.next();
                Long chgRecordId = row.getLong("chgrecordid");
                employeeId = row.getLong("employeeid");
                if (chgRecordId != null) {
                    result.add(chgRecordId);
                }
            }
        } finally {
            rows.close();
        }

        // 追加最后一个员工的优先批变动记录
        if (employeeId != null) {
            rows = serviceHelper.queryDataSet("AbstractHrDataCoordService.findPriorityChgRecordIds",
                "chgrecordid,employeeid", new QFilter[] {new QFilter("scenenumber", "=", this.sceneNumber()),
                    new QFilter("coordappid", "=", this.coordAppId()), new QFilter("employeeid", "=", employeeId)},
                "index", this.batchSize());
            try {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long chgRecordId = row.getLong("chgrecordid");
                    if (chgRecordId != null) {
                        result.add(chgRecordId);
                    }
                }
            } finally {
                rows.close();
            }
        }

        return result;
    }

    /**
     * Writes one queue row per sorted record with its position stored in index, so
     * findPriorityChgRecordIds replays the same order.
     */
    private void savePriorityChgRecord(List<DynamicObject> sortedChgRecords) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordprichgrecord");
        DynamicObject[] res = new DynamicObject[sortedChgRecords.size()];
        String sceneNumber = this.sceneNumber();
        String coordAppId = this.coordAppId();
        for (int i = 0; i < sortedChgRecords.size(); i++) {
            DynamicObject object = serviceHelper.generateEmptyDynamicObject();
            res[i] = object;

            object.set("scenenumber", sceneNumber);
            object.set("coordappid", coordAppId);
            object.set("chgrecordid", sortedChgRecords.get(i).getLong("id"));
            object.set("employeeid", sortedChgRecords.get(i).getLong("employee.id"));
            object.set("index", i);
        }
        serviceHelper.save(res);
    }

    /**
     * The window runs from 5 seconds before the last pull date up to 5 seconds after now, limited
     * to datastatus "1" and a non-null effecttime. A last pull at 10:00:00 and now at 10:05:00
     * give 09:59:55 ≤ modifytime < 10:05:05. The overlap with the previous window means boundary
     * records can be pulled twice.
     */
    private List<QFilter> generateFiltersByTimeCursor(Date currentPullDate) {
        Date lastPullDate = this.queryLastPullDate();
        if (lastPullDate == null) {
            // 场景没有配置拉取起始时间
            return null;
        }
        List<QFilter> filters = new ArrayList<>(3);
        // 修改时间范围前后各放宽5秒
        filters.add(new QFilter("modifytime", ">=", HRDateTimeUtils.addSecond(lastPullDate, -5L)));
        filters.add(new QFilter("datastatus", "=", "1"));
        filters.add(new QFilter("effecttime", "is not null", null));
        // < 本次拉取时间 + 5秒
        filters.add(new QFilter("modifytime", "<", HRDateTimeUtils.addSecond(currentPullDate, 5L)));
        return filters;
    }

    /**
     * When both dates are set, the later of startdate and latestpulldate is used. Otherwise
     * startdate alone is used, or latestpulldate alone if its year is below 2199. With neither
     * usable, a failmsg is written to the row and null is returned; a missing row also gives null.
     */
    private Date queryLastPullDate() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject sceneConfig = serviceHelper.loadOne("latestpulldate,failmsg,startdate", new QFilter[] {
            new QFilter("scene.number", "=", sceneNumber()), new QFilter("coordapp.number", "=", coordAppId())});
        if (sceneConfig == null) {
            return null;
        }


        Date startDate = sceneConfig.getDate("startdate");
        Date latestPullDate = sceneConfig.getDate("latestpulldate");
        Date returnDate = null;
        // When startdate is later than the last pull, startdate wins, so raising it moves the
        // cursor forward.
        if (startDate != null && latestPullDate != null) {
            if (startDate.after(latestPullDate)) {
                // return startdate
                returnDate = startDate;
            } else {
                // return latestpulldate
                returnDate = latestPullDate;
            }
        } else if (startDate != null) {
            // return startdate
            returnDate = startDate;
        } else if (latestPullDate != null && HRDateTimeUtils.getYear(latestPullDate) < 2199) {
            // 最近拉取时间早于2199年才视为有效
            returnDate = latestPullDate;
        } else {
            sceneConfig.set("failmsg",
                ResManager.loadKDString("协作场景应用配置（hrcs_coordsceneconf）的开始时间或最近拉取时间未初始化，请先维护为您希望开始同步的最早时间",
                    "AbstractHrDataCoordService_8", "hrmp-hbp-business"));
            serviceHelper.saveOne(sceneConfig);
        }

        return returnDate;
    }

    /**
     * Saves the new pull date and blanks failmsg, so a successful batch clears the last recorded
     * error.
     */
    private void updateLastPullDate(Date currentPullDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject sceneConfig = serviceHelper.loadOne("id,latestpulldate,failmsg", new QFilter[] {
            new QFilter("scene.number", "=", sceneNumber()), new QFilter("coordapp.number", "=", coordAppId())});
        if (sceneConfig == null) {
            return;
        }

        sceneConfig.set("latestpulldate", currentPullDate);
        sceneConfig.set("failmsg", "");
        serviceHelper.saveOne(sceneConfig);
    }

    private String cacheKeyInProcess() {
        return "HrDataCoordService_" + this.sceneNumber() + "@" + this.coordAppId();
    }

    /**
     * Runs on a pool thread for one employee and business object pair. Bills are sorted by
     * VerifBillComparator and effected one by one until one sorts after the earliest unfinished
     * bill outside the set. That bill and all later ones are saved in one call as FAIL with
     * WAIT_FOR_PREV and the message. For sorted B1, B2, B3 with the outside bill between B1 and
     * B2, only B1 is effected.
     */
    private void doEffectVerifBillWithEmployee(Table.Cell<Long, Long, List<DynamicObject>> cell,
        HashBasedTable<Long, Long, DynamicObject> exitsUnDoneBillMap, T context, VerifBillComparator comparator,
        String message) {
        LOG.info("doEffectVerifBillWithEmployee_empId:{},thread:{}", cell.getRowKey(),
            Thread.currentThread().getName());
        List<DynamicObject> bills = cell.getValue();
        if (bills.isEmpty()) {
            return;
        }

        bills.sort(new VerifBillComparator());
        DynamicObject existsBill = exitsUnDoneBillMap.get(cell.getRowKey(), cell.getColumnKey());
        if (existsBill == null) {
            // 没有待前一个的数据，按顺序全部生效
            for (DynamicObject bill : bills) {
                doEffectVerifBill(bill, context);
            }
            return;
        }
        int index = 0;
        while (index < bills.size()) {
            DynamicObject bill = bills.get(index);
            // compare(existsBill, bill) >= 0 means the outside bill does not come before this one.
            if (comparator.compare(existsBill, bill) >= 0) {
                // 当前数据更前，直接生效
                doEffectVerifBill(bill, context);
                index++;
            } else {
                // 把当前及之后的核定单全部更新为待前一个
                for (int j = index; j < bills.size(); j++) {
                    bill = bills.get(j);
                    bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                    bill.set("statuscode", VerifBillStatusCodeEnum.WAIT_FOR_PREV.getValue());
                    bill.set("failmsg", message);
                }
                // Each effected bill was saved on its own, but the held-back bills are saved
                // together through the same stage handlers.
                saveVerifBills(bills.subList(index, bills.size()).toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_EFFECT, context);
                break;
            }
        }
    }
}
