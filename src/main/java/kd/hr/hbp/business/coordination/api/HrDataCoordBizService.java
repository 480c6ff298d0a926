/*
 * Defines what a business app implements to match, save and pre-check its own data for
 * coordination verification bills, plus default plumbing around those steps. Extension points come
 * from a CoordBizExtRegister singleton. Its class name is read either from the bill's
 * coordbizobject reference or from the hrcs_coordbizobject row numbered bizObjectNumber(). Each
 * factory method falls back to a shared Default instance when no register or handler is found.
 * saveBizObjects loops over saveBizObject and combines the per-bill results, and the static
 * helpers build shared filters for enabled, effective and employee-group data.
 */
package kd.hr.hbp.business.coordination.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.coordination.api.ext.CoordBizBeforeGenerateHandler;
import kd.hr.hbp.business.coordination.api.ext.CoordBizExtRegister;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRTypesContainer;

import org.apache.commons.collections.MapUtils;

/**
 * 人事业务数据提供，app站在自己视角提供数据.
 * <li>内容包含人事业务数据查询，处理协同边界数据.</li>
 * <p>
 * 业务数据核定插件
 */
public interface HrDataCoordBizService extends SceneAppDivService {

    /**
     * 特殊策略私有
     */
    String CTRL_STRATEGY_PRIVATE = "7";

    /**
     * 是否启用 node 数据；
     */
    static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 生失效状态 “有效”
     */
    static QFilter getStatusQFilter() {
        return new QFilter("status", "=", "C");
    }

    /**
     * 人员组
     */
    static QFilter getEmpGroupQfilter(String appNumber) {
        // Asks the hbss service for the employee group ids of the given app; the cast expects a
        // list of Long back.
        List<Long> empGroupByAppNumber = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber",appNumber);
        // A null or empty answer is replaced by an explicit empty list, so the id filter is never
        // built from null.
        if (CollectionUtils.isEmpty(empGroupByAppNumber)) {
            return new QFilter("id", "in", Collections.emptyList());
        }
        return new QFilter("id", "in", empGroupByAppNumber);
    }

    /**
     * Loads only the bizextregister field of the hrcs_coordbizobject row with this number and
     * turns the stored class name into a shared singleton. It returns null when the row is missing
     * or the field is empty, and callers treat null as "use the defaults".
     */
    static CoordBizExtRegister newCoordBizExtRegister(String bizObjectNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject object = helper.queryOriginalOne("bizextregister", new QFilter("number", "=", bizObjectNumber).toArray());
        if (object == null) {
            return null;
        }
        String bizExtRegister = object.getString("bizextregister");
        if (StringUtils.isEmpty(bizExtRegister)) {
            return null;
        }
        return (CoordBizExtRegister) HRTypesContainer.getOrRegisterSingletonInstance(bizExtRegister);
    }

    /**
     * 与现有业务对象匹配
     * 只匹配现有主表数据，不关心子表数据
     *
     * @param verifBill      核定单据对象
     * @param keepOldFields  保留的旧值字段
     * @return 通过 verifbill 匹配到的业务数据
     */
    Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill, List<String> keepOldFields);

    /**
     * 保存数据，协同产品不关心应用公式，元数据校验、数据权限等，在应用侧校验
     * @param verifBill 核定单
     * @return 对象
     */
    Map<String, Object> saveBizObject(DynamicObject verifBill);
    /**
     * 根据字段，以及实体（主/子档）找到要制空的字段，entityNumber存在，优先级最高
     * @param fieldNames 需要制空字段
     * @param mainPkId   主表数据
     * @param entityNumber 通过实体说明，简单场景不多处说明，复杂场景需要主子性质，优先级最高
     * @return 需要制空字段与主子性质容器，值应该是 list，多条记录才应该生效
     */
    Map<String /*实体性质 {参考EntityMetaInfo} */, List<QFilter>> matchFilesForField(List<String> fieldNames, Long mainPkId, String entityNumber);





    String bizObjectNumber();

    /**
     * 与现有业务对象匹配
     * 只匹配现有主表数据，不关心子表数据
     *
     * @param verifBill        核定单据对象
     * @param keepOldFieldMap  保留的旧值字段，按实体编码分组
     * @return 通过 verifbill 匹配到的业务数据
     */
    default Map<String, List<DynamicObject>> matchExistBizObjectProp(DynamicObject verifBill,
                                                                     Map<String/*实体编码*/,
                                                                         List<String> /*字段编码*/> keepOldFieldMap) {
        // Flattens the per-entity field lists into one list and drops the entity grouping. For
        // example, {a:[x], b:[y,x]} becomes x, y, x in the map's iteration order, with the
        // duplicate kept.
        List<String> keepOldFields = new ArrayList<>();
        keepOldFieldMap.values().forEach(keepOldFields::addAll);
        return matchExistBizObject(verifBill, keepOldFields);
    }

    /**
     * 保存数据，协同产品不关心应用公式，元数据校验，数据权限等在应用侧校验
     * @param verifBills 核定单
     * @return 对象
     */
    default Map<String, Object> saveBizObjects(DynamicObject[] verifBills) {
        // The batch result starts as success and can only turn false. data holds every bill's own
        // result map in input order, and failIds collects the ids of bills that report failure.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(verifBills.length);
        List<Long> failIds = Lists.newArrayListWithExpectedSize(verifBills.length);
        result.put("success", true);
        result.put("data", data);
        result.put("failIds", failIds);
        int failNum = 0;
        for (DynamicObject verifBill : verifBills) {
            // The returned map is written to just below, so saveBizObject must return a mutable,
            // non-null map.
            Map<String, Object> map = this.saveBizObject(verifBill);
            data.add(map);
            Long id = verifBill.getLong("id");
            // A missing success entry counts as success, so a bill fails only when its map reports
            // false. The value is then stored back as a real Boolean.
            boolean success = MapUtils.getBooleanValue(map, "success", true);
            map.put("id", id);
            map.put("success", success);
            if (!success) {
                map.put("message", map.get("message"));
                // One failure marks the whole batch as failed, but the loop keeps saving the
                // remaining bills.
                failIds.add(id);
                result.put("success", false);
            }
        }

        return result;
    }


    /**
     * 执行前校验
     */
    default Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords) {
        // The default accepts any list of change records without looking at them.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        return result;
    }

    /**
     * 数据撤回校验，注意单条
     */
    default Map<String, Object> revokeValidate(Long chgRecordId) {
        // The default accepts any change record id without checking it.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        return result;
    }

    default CoordBizOldMatcher newMatcher(DynamicObject verifBill) {
        // Resolution order is the register class named on the bill's coordbizobject, then that
        // register's matcher for this bill. The shared default matcher is used whenever a step
        // yields nothing.
        String bizExtRegister = verifBill.getString("coordbizobject.bizextregister");
        if (StringUtils.isEmpty(bizExtRegister)) {
            return defaultMatcher();
        }
        CoordBizExtRegister register = (CoordBizExtRegister) HRTypesContainer.getOrRegisterSingletonInstance(bizExtRegister);
        if (register == null) {
            return defaultMatcher();
        }
        CoordBizOldMatcher coordBizOldMatcher = register.oldObjectMatcher(verifBill);
        if (coordBizOldMatcher == null) {
            return defaultMatcher();
        }
        return coordBizOldMatcher;
    }

    default CoordBizContext newBizContext(DynamicObject verifBill) {
        // Starts from defaultBizContext so overrides of that method still apply. A register, when
        // found, only adds handlers to this same context.
        CoordBizContext context = defaultBizContext(verifBill);
        String bizExtRegister = verifBill.getString("coordbizobject.bizextregister");
        if (StringUtils.isEmpty(bizExtRegister)) {
            return context;
        }
        CoordBizExtRegister register = (CoordBizExtRegister) HRTypesContainer.getOrRegisterSingletonInstance(bizExtRegister);
        if (register == null) {
            return context;
        }
        register.registerHandler(context);
        return context;
    }
    /**
     * 默认匹配器
     */
    default CoordBizOldMatcher defaultMatcher() {
        return CoordBizOldMatcher.Default.DEFAULT;
    }

    /**
     * 默认协同上下文数据
     */
    default CoordBizContext defaultBizContext(DynamicObject verifBill) {
        return new CoordBizContext();
    }

    /**
     * 保存主表字段过滤器
     */
    default CoordBizFieldFilterGenerator newFieldFilterGenerator() {
        // Unlike newMatcher, this finds the register by bizObjectNumber() in the database rather
        // than from a bill, so each call queries hrcs_coordbizobject.
        CoordBizExtRegister register = HrDataCoordBizService.newCoordBizExtRegister(bizObjectNumber());
        if (register == null) {
            return CoordBizFieldFilterGenerator.Default.DEFAULT;
        }
        CoordBizFieldFilterGenerator coordBizFieldFilterGenerator = register.fieldFilterGenerator();
        if (coordBizFieldFilterGenerator == null) {
            return CoordBizFieldFilterGenerator.Default.DEFAULT;
        }
        return coordBizFieldFilterGenerator;
    }

    /**
     * 抓取前置处理
     */
    default CoordBizBeforeGenerateHandler newBeforeGenerateHandler(){
        // Uses the same lookup and default fallback as newFieldFilterGenerator, but returns the
        // before-generate handler.
        CoordBizExtRegister instance = HrDataCoordBizService.newCoordBizExtRegister(bizObjectNumber());
        if (instance == null) {
            return CoordBizBeforeGenerateHandler.Default.DEFAULT;
        }
        CoordBizBeforeGenerateHandler coordBizBeforeGenerateHandler = instance.beforeGenerateHandler();
        if (coordBizBeforeGenerateHandler==null){
            return CoordBizBeforeGenerateHandler.Default.DEFAULT;
        }
        return coordBizBeforeGenerateHandler;
    }

}
