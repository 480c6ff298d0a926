/*
 * Runs history-versioned records whose versions need not form a continuous timeline through five
 * operations: temporary versions, new data versions, enabling or disabling, deletion and revision.
 * Each instance is bound to one entity and carries fromOp and fromAPI. fromAPI adds validation
 * before any change. fromOp makes the service skip saving the caller's own records, so the calling
 * operation persists them. Creation and enable/disable share one flow: the records are prepared,
 * HisOnlyOneEffectVersionHandler decides which version is current and fills a save list, the list
 * is saved, and then attachments are copied using the relation info that the handler and the loop
 * recorded.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.history.core.handler.HisDeleteVersionHandler;
import kd.hr.hbp.business.service.history.core.handler.HisOnlyOneEffectVersionHandler;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.service.history.validate.HisModelApiValidateService;
import kd.hr.hbp.business.service.history.validate.HisModelCommonValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.sdk.annotation.SdkInternal;

/**
 * 非连续变动历史基础模型服务类
 */
@SdkInternal
public class HisModelNonLineService implements IHisModelService, HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelNonLineService.class);

    private final String entityNumber;
    private final HisModelEntityConfig hisModelEntityConfig;
    //是否OP调用
    private final boolean fromOp;
    //是否API调用
    private final boolean fromAPI;
    private final HRBaseServiceHelper helper;
    private final HisModelApiValidateService validateService;
    /**
     * Loaded once in the constructor with only its "number" property, and reused by every
     * enable/disable call made on this instance.
     */
    private final DynamicObject currentUser;

    /**
     * 非连续变动历史基础模型服务类构造函数
     *
     * @param entityNumber          实体编号
     * @param hisModelEntityConfig  实体配置
     * @param fromOp                是否OP调用
     * @param fromAPI               是否API调用
     */
    public HisModelNonLineService(String entityNumber, HisModelEntityConfig hisModelEntityConfig, boolean fromOp, boolean fromAPI) {
        this.entityNumber = entityNumber;
        this.hisModelEntityConfig = hisModelEntityConfig;
        this.fromOp = fromOp;
        this.fromAPI = fromAPI;
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.validateService = new HisModelApiValidateService(hisModelEntityConfig);
        this.currentUser = UserServiceHelper.getCurrentUser("number");
    }

    @Override
    public HisCreateVersionReturnData createTempVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelNonLineService createTempVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        HisCreateVersionReturnData returnData = new HisCreateVersionReturnData();
        HisModelGeneralService.getInstance().setNewDataIds(param.getDataList());
        if (fromAPI) {
            validateService.validateEntryBoID(param.getEntityNumber());
            validateService.validateTempVersions(param.getDataList(), returnData);
        }

        // Every incoming record is forced into the temporary state. "status" and "enable" are set
        // only when the entity actually has those fields, so entities without them are left
        // untouched.
        for (DynamicObject data : param.getDataList()) {
            data.set("iscurrentversion", Boolean.FALSE);// 非当前版本
            data.set("hisversion", "");// 历史版本为空
            data.set("datastatus", HisModelDataStatusEnum.TEMP.getStatus());// 设置为暂存态
            //数据状态字段处理
            if (HisModelCommonUtil.hasStatusField(data)) {
                data.set("status", "A");
            }
            //有效无效处理
            if (HisModelCommonUtil.hasEnableField(data)) {
                data.set("enable", "1");
            }
        }

        // When fromOp is true nothing is written here. The records are returned with their fields
        // already set, and the calling operation saves them.
        if (!fromOp) {
            helper.save(param.getDataList().toArray(new DynamicObject[0]));
            LOGGER.info("HisModelNonLineService createTempVersions save data: {}", HisModelDataLogUtil.getHisModelDyLogStr(param.getDataList(), hisModelEntityConfig.getModelType()));
        }
        returnData.setDataList(param.getDataList());
        return returnData;
    }

    @Override
    public HisCreateVersionReturnData createDataVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelNonLineService createDataVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        //为新增的数据设置id
        HisModelGeneralService.getInstance().setNewDataIds(param.getDataList());
        HisCreateVersionReturnData returnData = new HisCreateVersionReturnData();
        if (fromAPI) {
            validateService.validateEntryBoID(param.getEntityNumber());
            //校验从页面传入的 DynamicObject 数组,校验新增没有当前版本后的数据,校验新增非历史数据是否存在todate在sysMaxToDate之后的数据
            validateService.validateCreateDataVersions(param.getDataList(), returnData);
        }

        //设置entryBoId为首个版本id
        HisModelGeneralService.getInstance().initEntryBoId(param.getDataList());

        //当前操作的新版本id
        List<Long> currentOpDataIds = param.getDataList().stream().map(dataObj -> dataObj.getLong("id")).collect(Collectors.toList());

        // The handler fills this list with every record that needs saving, which can include rows
        // other than the incoming ones.
        List<DynamicObject> saveList = Lists.newArrayListWithCapacity(10);
        //创建新增数据中每个版本和附件的联系实例
        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();

        //处理是否当前生效版本
        HisOnlyOneEffectVersionHandler handler = new HisOnlyOneEffectVersionHandler(hisModelEntityConfig, attachRelationInfo, helper);
        // Passes null as the business-record map, whereas doEnableBoOrDisableBo passes its inputs
        // keyed by id.
        handler.handle(param.getDataList(), null, saveList, returnData);

        //记录修订日志
        HisModelCommonUtil.writeReviseLog("new", "change",
                saveList.stream().filter(dataObj -> !dataObj.getBoolean("iscurrentversion")).collect(Collectors.toList()).toArray(new DynamicObject[0]), null);

        // Drops the caller's own new versions (matched by the ids collected above) so the
        // operation does not save them twice. Any other rows the handler queued are still saved.
        if (fromOp) {
            saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
        }
        // Skips the save call entirely when nothing remains, for example under fromOp when the
        // handler queued only the incoming records.
        if (!saveList.isEmpty()) {
            helper.save(saveList.toArray(new DynamicObject[0]));
            LOGGER.info("HisModelNonLineService createDataVersions save data: {}", HisModelDataLogUtil.getHisModelDyLogStr(saveList, hisModelEntityConfig.getModelType()));
        }
        returnData.setDataList(param.getDataList());

        //拷贝与业务信息关联的附件数据
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(entityNumber, param.getHisModelAttachInfoList(), attachRelationInfo);
        returnData.setAttachInfoList(attachments);
        return returnData;
    }

    @Override
    public HisEnableDisableReturnData enableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelNonLineService enable hisModelEntityConfig: {}", hisModelEntityConfig);
        // Enabling and disabling share one implementation; the flag only decides the "enable"
        // value written and whether API validation runs.
        return doEnableBoOrDisableBo(param, true);
    }

    @Override
    public HisEnableDisableReturnData disableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelNonLineService disable hisModelEntityConfig: {}", hisModelEntityConfig);
        return doEnableBoOrDisableBo(param, false);
    }

    @Override
    public HisDeleteReturnData deleteBo(HisDeleteParam param) {
        LOGGER.info("HisModelNonLineService delete hisModelEntityConfig: {}", hisModelEntityConfig);

        HisDeleteReturnData returnData = new HisDeleteReturnData();

        // Both checks run only for API calls; the operation path is expected to have validated
        // already.
        if (fromAPI) {
            //校验删除的数据是否存在首版,校验删除的数据是否存在非当前版本
            HisModelCommonValidateService.getInstance().validateDeleteVersions(param.getDataList(), returnData);

            //校验删除业务对象是否存在首版
            HisModelCommonValidateService.getInstance().validateDeleteBo(param.getDataList(), returnData);
        }

        //拆分当前有效版本与非当前有效版本
        List<DynamicObject> boDataList = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        List<DynamicObject> versionList = Lists.newArrayListWithExpectedSize(param.getDataList().size());

        // Records are split on iscurrentversion, and the two groups are deleted in different ways.
        for (DynamicObject data : param.getDataList()) {
            if (data.getBoolean("iscurrentversion")) {
                boDataList.add(data);
            } else {
                versionList.add(data);
            }
        }

        //删除当前有效版本
        if (!boDataList.isEmpty()) {
            List<Long> boIds = boDataList.stream().map(boData -> boData.getLong("boid")).collect(Collectors.toList());
            // Deletes by boid, so every row of the business object goes, not just the supplied
            // record. For example, passing the current version of boid 100 removes all versions
            // with boid 100.
            helper.deleteByFilter(new QFilter[]{new QFilter("boid", "in", boIds)});
        }

        //删除非当前有效版本
        if (!versionList.isEmpty()) {
            //记录修订日志
            HisModelCommonUtil.writeReviseLog("delete", "delete",
                    versionList.toArray(new DynamicObject[0]), null);

            // The revise log is written before the non-current versions are handed to the handler,
            // so the log still sees the records being removed.
            HisDeleteVersionHandler.getInstance().deleteVersionsForNonLine(entityNumber, versionList, returnData);
        }
        returnData.setDataList(param.getDataList());
        return returnData;
    }

    @Override
    public HisReviseReturnData reviseVersions(HisReviseParam hisReviseParam) {
        LOGGER.info("HisModelNonLineService reviseVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        // Revision is delegated entirely; only fromAPI is passed along, and fromOp plays no part
        // here.
        return HisModelReviseService.getInstance().reviseNoLineVersionOfShunt(hisReviseParam, fromAPI);
    }

    /**
     * 启用禁用核心处理方法
     *
     * @param param  业务参数
     * @param enable true启用，false禁用
     * @return 返回值
     */
    private HisEnableDisableReturnData doEnableBoOrDisableBo(HisEnableDisableParam param, boolean enable) {
        HisEnableDisableReturnData returnData = new HisEnableDisableReturnData();

        //校验启用的数据中boid对应的业务数据字段enable是否全部为‘有效’
        if (fromAPI && enable) {
            // Only enabling is validated, and only for API calls; disabling has no pre-check here.
            validateService.validateEnableBo(param.getDataList(), returnData);
        }
        //当前操作的数据
        List<Long> currentOpDataIds = param.getDataList().stream().map(dataObj -> dataObj.getLong("id")).collect(Collectors.toList());


        List<DynamicObject> saveList = Lists.newArrayListWithCapacity(10);

        //创建传入数据中每个版本和附件的联系实例
        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();

        //业务对象的启用状态
        Map<Long, String> boEnableMap = HisModelCommonDao.queryBoEnableMap(param.getEntityNumber(), param.getDataList());

        //操作的数据
        List<DynamicObject> dataList = Lists.newArrayListWithCapacity(param.getDataList().size());

        //提前获取新版本使用的id
        long[] ids = ORM.create().genLongIds(entityNumber, param.getDataList().size());

        // Keyed by the input record's id and handed to the handler, so it can relate each operated
        // version back to its incoming record.
        Map<Long, DynamicObject> boDataMap = Maps.newHashMapWithExpectedSize(param.getDataList().size());

        // A single timestamp is taken so that every record in the batch is judged against the same
        // moment.
        Date now = new Date();

        // The index i also selects the preallocated id ids[i], so the loop must follow the input
        // order. The third input, for instance, gets ids[2] if a new version is needed.
        for (int i = 0; i < param.getDataList().size(); i++) {
            DynamicObject boData = param.getDataList().get(i);
            //存储业务实体值
            boDataMap.put(boData.getLong("id"), boData);

            //根据版本数据和当前用户、日期，获得要使用的版本
            DynamicObject operateData = HisModelGeneralService.getInstance().getEnableOrDisableData(boData, boEnableMap, now, currentUser, helper);
            // With no version to act on, the input record itself is marked with the requested
            // enable value and queued directly, bypassing the handler.
            if (operateData == null) {
                //没有可操作的版本时直接启用或禁用并保存业务数据
                boData.set("enable", enable ? "1" : "0");
                saveList.add(boData);
                continue;
            }

            // A non-current version becomes a new version: it takes the preallocated id and is
            // initialised under the input's boid, and the mapping from the input to it is recorded
            // so its attachments can be copied later.
            if (!operateData.getBoolean("iscurrentversion")) {
                operateData.set("id", ids[i]);
                HisModelGeneralService.getInstance().initNewNonLineVersion(operateData, boData.getLong("boid"));
                HisModelAttachmentService.getInstance().recordCopyDataIdMap(boData, operateData, attachRelationInfo);
            }

            operateData.set("enable", enable ? "1" : "0");
            dataList.add(operateData);
        }

        //处理是否当前生效版本
        HisOnlyOneEffectVersionHandler handler = new HisOnlyOneEffectVersionHandler(hisModelEntityConfig, attachRelationInfo, helper);
        // The handler receives only the versions built in the loop. Records queued in the null
        // branch are already in saveList and are saved along with whatever the handler adds.
        handler.handle(dataList, boDataMap, saveList, returnData);

        // Under fromOp, rows whose id matches an input are left for the operation to save. New
        // versions carry fresh ids and are still saved here.
        if (fromOp) {
            saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
        }
        if (!saveList.isEmpty()) {
            helper.save(saveList.toArray(new DynamicObject[0]));
        }
        returnData.setDataList(param.getDataList());

        //将传入数据中的附件复制到需要创建的新版本中
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(entityNumber, null, attachRelationInfo);
        returnData.setAttachInfoList(attachments);

        return returnData;
    }

}
