/*
 * Example host: does the host's part of loading the module and no more. It starts the module's
 * AppStarter, registers its ServiceDomain, the other apps' services the module dispatches to, the
 * module's MQ consumer, scheduled tasks, coordination matchers and business-rule validators, then runs one SDK helper job (the entity CRUD facade)
 * on a sample entity of a calling app (metadata/example_employee.json) and prints the result.
 */
package kd.bos.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ServiceDomain;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.example.apps.BreeRuleService;
import kd.bos.example.apps.BrmPolicyService;
import kd.bos.example.apps.ConfigItemService;
import kd.bos.example.apps.HAOSAdminOrgService;
import kd.bos.example.apps.HBJMJobServices;
import kd.bos.example.apps.HBPMPositionService;
import kd.bos.example.apps.HRCSActivityService;
import kd.bos.example.apps.HRCSKeywordMappingService;
import kd.bos.example.apps.HRCSPermissionServices;
import kd.bos.example.apps.HRCSPromptService;
import kd.bos.example.apps.HRPIDevParamConfigService;
import kd.bos.example.apps.HRPIEmployeeModelConfigService;
import kd.bos.example.apps.HRCSStrategyService;
import kd.bos.example.apps.HRSSLabelCompService;
import kd.bos.example.apps.HRSSSearchLogService;
import kd.bos.example.apps.HRSSSearchService;
import kd.bos.example.apps.HRSSService;
import kd.bos.example.apps.LCSCostCenterService;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.bizrule.reposity.ValidateBizRuleService;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateContext;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateFactory;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.AssignmentMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.ContractInfoMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.EmpPosOrgRelMather;
import kd.hr.hbp.business.coordination.impl.matcher.EmployeeMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.PerEduExpMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.PerserlenMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.TimelineMather;
import kd.hr.hbp.business.service.CheckHrEnvAppStarter;
import kd.hr.hbp.business.service.activity.ActivityConsumerTest;
import kd.hr.hbp.business.service.history.task.HisModelVersionEffectTask;
import kd.hr.hbp.business.service.history.task.HisVersionEffectService;
import kd.hr.hbp.business.service.task.XKBDUpdateAllocationTypeTask;
import kd.hr.hbp.business.service.timeline.task.TimelineUpdateIsCurrentDataTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.config.HRServiceDomain;

public class ExampleHost {
    /** Service domains registered by the loaded modules, by domain name. */
    public static final Map<String, ServiceDomain> DOMAINS = new LinkedHashMap<>();

    /** Region and queue of the module's activity consumer in the host's MQ configuration. */
    public static final String MQ_REGION = "hr";
    public static final String ACTIVITY_QUEUE = "hbp_activity_bindbill";
    /** Scheduled tasks of the loaded modules, by schedule number (enabled ones are in T_SCH_SCHEDULE with FSTATUS 1). */
    public static final Map<String, AbstractTask> SCHEDULES = new LinkedHashMap<>();

    /** Loads the module as the host does. */
    public static void start() {
        EntityMetadataCache.deployAll();
        new CheckHrEnvAppStarter().start();
        ServiceDomain domain = new HRServiceDomain();
        DOMAINS.put(domain.domainName(), domain);
        HRCSPermissionServices.register();
        HBPMPositionService.register();
        HBJMJobServices.register();
        HAOSAdminOrgService.register();
        // Other apps' services that the module dispatches to.
        DispatchServiceHelper.registerService("bree", "IBREERuleService", new BreeRuleService());
        DispatchServiceHelper.registerService("brm", "IBRMPolicyService", new BrmPolicyService());
        DispatchServiceHelper.registerService("hrcs", "IHRCSService", new HRCSPromptService());
        DispatchServiceHelper.registerService("hrcs", "IHRCSActivityService", new HRCSActivityService());
        DispatchServiceHelper.registerService("hrcs", "IHRCSKeywordMappingService", new HRCSKeywordMappingService());
        DispatchServiceHelper.registerService("lcs", "ILCSCostCenterService", new LCSCostCenterService());
        DispatchServiceHelper.registerService("hrss", "IHRSSSearchService", new HRSSSearchService());
        DispatchServiceHelper.registerService("hrss", "IHRSSLabelCompService", new HRSSLabelCompService());
        DispatchServiceHelper.registerService("hrss", "IHRSSSearchLogService", new HRSSSearchLogService());
        DispatchServiceHelper.registerService("hrss", "IHRSSService", new HRSSService());
        // The module's MQ consumer on its queue.
        MQFactory.get().registerConsumer(MQ_REGION, ACTIVITY_QUEUE, new ActivityConsumerTest());
        DispatchServiceHelper.registerService("kd.hrmp.hbp.servicehelper", "IHisVersionEffectService", new HisVersionEffectService());
        schedule("HisModelVersionEffectTask", new HisModelVersionEffectTask());
        schedule("TimelineUpdateIsCurrentDataTask", new TimelineUpdateIsCurrentDataTask());
        DispatchServiceHelper.registerService("hrpi", "IHRPIDevParamConfigService", new HRPIDevParamConfigService());
        DispatchServiceHelper.registerService("hrcc", "IConfigItemService", new ConfigItemService());
        schedule("hbss_hbp_XKBDUpdate_SKDP_S", new XKBDUpdateAllocationTypeTask());
        EmbeddedEsNode.startOnce();
        // The module's coordination matchers, registered by the entity they match, the timeline one by model type "2" (its extension configuration).
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_employee", EmployeeMatcher.getInstance());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_assignment", AssignmentMatcher.getInstance());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_empposorgrel", EmpPosOrgRelMather.getInstance());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_contractinfo", new ContractInfoMatcher());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_pereduexp", new PerEduExpMatcher());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("hrpi_perserlen", new PerserlenMatcher());
        ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class).register("matcher_2", new TimelineMather());
        // The rule engine as the coordination services address it.
        DispatchServiceHelper.registerService("brm", "IBRMRuleService", new BreeRuleService());
        OperationServiceHelper.registerValidators("bizrule", ExampleHost::bizRuleValidators);
        DispatchServiceHelper.registerService("hrpi", "IHRPIEmployeeModelConfigService", new HRPIEmployeeModelConfigService());
        DispatchServiceHelper.registerService("hrcs", "IHRCSStrategyService", new HRCSStrategyService());
    }

    /** The entity's enabled business rules that apply to the operation, as validators (the host adds them to its operations). */
    private static List<AbstractValidator> bizRuleValidators(String entityNumber, String operationKey) {
        List<AbstractValidator> validators = new ArrayList<>();
        BizValidateContext context = new BizValidateContext();
        for (DynamicObject rule : ValidateBizRuleService.getBizRuleList(entityNumber).values()) {
            if (Arrays.asList(String.valueOf(rule.getString("applyoperation")).split(",")).contains(operationKey)) {
                validators.add(BizValidateFactory.getBizValidate(context, rule.getDynamicObject("bizrulelibrary"), rule.getInt("validateindex")));
            }
        }
        return validators;
    }

    private static void schedule(String number, AbstractTask task) {
        SCHEDULES.put(number, task);
        DB.execute(DBRoute.of("sys"), "DELETE FROM T_SCH_SCHEDULE WHERE FNUMBER = ?", new Object[]{number});
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_SCH_SCHEDULE(FNUMBER, FSTATUS) VALUES (?, 1)", new Object[]{number});
    }

    /** Fires a schedule as the host's scheduler does: runs its task if the schedule is enabled; returns whether it ran. */
    public static boolean runSchedule(String number, Map<String, Object> params) {
        boolean enabled = DB.query(DBRoute.of("sys"), "SELECT FSTATUS FROM T_SCH_SCHEDULE WHERE FNUMBER = ?",
                new Object[]{number}, rs -> rs.next() && rs.getInt(1) == 1);
        if (enabled) {
            SCHEDULES.get(number).execute(RequestContext.get(), params);
        }
        return enabled;
    }

    public static void main(String[] args) {
        start();
        System.out.println("service domains: " + DOMAINS.keySet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("example_employee");
        String[][] people = {{"E001", "Li Lei", "8000"}, {"E002", "Han Meimei", "9500"}, {"E003", "Wang Fang", "7000"}};
        for (String[] person : people) {
            DynamicObject employee = helper.generateEmptyDynamicObject();
            employee.set("number", person[0]);
            employee.set("name", person[1]);
            employee.set("salary", person[2]);
            helper.saveOne(employee);
        }
        DynamicObjectCollection rows = helper.queryOriginalCollection("number,name,salary",
                new QFilter[]{new QFilter("salary", ">=", 7500)}, "salary desc");
        System.out.println("employees earning 7500 or more: " + rows.size());
        for (DynamicObject row : rows) {
            System.out.println(row.getString("number") + " " + row.getString("name") + " " + row.getBigDecimal("salary"));
        }
        EmbeddedEsNode.shutDown();
    }
}
