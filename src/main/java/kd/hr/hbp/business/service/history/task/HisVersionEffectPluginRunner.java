/*
 * Runs the scheduled effect step for history-model versions, either through the default plugin
 * alone or through the custom plugins named in the entity config and loaded by class name. For
 * custom plugins, runPlugins drives five hooks in a fixed order: beforeTransaction outside any
 * transaction, then beforeDoEffect, doEffect and afterDoEffect inside one new transaction, then
 * attachment saving and afterTransaction once that transaction block has closed. One instance per
 * plugin class is created in the first phase and kept in a map, so every later phase calls the
 * same object. Each phase builds one args object that all plugins share in list order. Inside the
 * transaction, the config and task param read back from one phase's args feed the next phase.
 */
package kd.hr.hbp.business.service.history.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;
import kd.sdk.annotation.SdkInternal;

/**
 * Static entry points only; the logger is the sole shared state.
 */
@SdkInternal
public class HisVersionEffectPluginRunner {
    private static final Log LOGGER = LogFactory
            .getLog(HisVersionEffectPluginRunner.class);

    /**
     * Runs only the default plugin's doEffect inside a requiresNew transaction. Failures are
     * flagged for rollback and logged, not rethrown. On success, attachments left on param are
     * then saved outside the transaction.
     */
    public static void runDefaultPlugin(HisModelEntityConfig hisModelEntityConfig,
                                        HisVersionEffectTaskParam param) {
        DefaultHisVersionEffectPlugin plugin = new DefaultHisVersionEffectPlugin();
        // begin transaction
        try (TXHandle required = TX.requiresNew()) {
            try {
                if (param.getBoDataList() == null || param.getBoDataList().isEmpty() ||
                        param.getToBeEffectVersions() == null || param.getToBeEffectVersions().isEmpty()) {
                    LOGGER.info("HisVersionEffectTaskService no to be effected data, finish. entityNumber: {}",
                            param.getEntityNumber());
                    return;
                }
                HisEffectDoEffectArgs args = new HisEffectDoEffectArgs(hisModelEntityConfig, param);
                args.setHisModelEntityConfig(hisModelEntityConfig);
                args.setTaskParam(param);
                plugin.doEffect(args);
            } catch (Exception e) {
                // rollback
                required.markRollback();
                // The exception is swallowed here, and the return skips handleAttachment
                // below.
                LOGGER.error(ResManager.loadKDString(
                        "历史版本生效默认定时任务执行异常。",
                        "HisVersionEffectPluginRunner_5",
                        "hrmp-hbp-business", new Object[0]), e);
                return;
            }
        }
        // Called after the transaction block closes, only when doEffect succeeded, and with
        // no catch around it, so an attachment failure propagates to the caller.
        handleAttachment(param);
    }

    /**
     * Every failure is logged and swallowed, so callers cannot tell success from failure. A cancel
     * or an in-transaction error returns early and skips attachments and afterTransaction. An
     * attachment error is logged separately and still lets afterTransaction run.
     */
    public static void runPlugins(HisModelEntityConfig hisModelEntityConfig,
                                  HisVersionEffectTaskParam param) {
        List<String> businessPlugins = hisModelEntityConfig.getCustomPlugins();
        // Names that fail to load are dropped, so this list can be shorter than the config or
        // empty. With no plugins, every phase is an empty loop and only handleAttachment does
        // work.
        List<Class<IHisVersionEffectPlugin>> pluginClasses = getClasses(businessPlugins);
        try {
            // 插件实例缓存
            Map<Class<IHisVersionEffectPlugin>, IHisVersionEffectPlugin> instanceMap =
                    Maps.newHashMapWithExpectedSize(pluginClasses.size());
            // before transaction
            HisEffectBeforeTransactionArgs beforeTransactionArgs =
                    runBeforeTransactionMethod(hisModelEntityConfig, param, pluginClasses, instanceMap);
            // The cancel flag is checked only after every plugin's beforeTransaction has run, so
            // later plugins still execute after an earlier one cancels. Returning here skips the
            // transaction, the attachments and afterTransaction.
            if (beforeTransactionArgs.isCancel()) {
                LOGGER.info("HisVersionEffectPluginRunner.runPlugins beforeDoEffect cancelled, entityNumber: {}",
                        hisModelEntityConfig.getEntityNumber());
                return;
            }
            // begin transaction
            try (TXHandle required = TX.requiresNew()) {
                try {
                    // 执行before do effect
                    HisEffectBeforeDoEffectArgs beforeDoEffectArgs =
                            runBeforeDoEffectMethod(beforeTransactionArgs.getHisModelEntityConfig(),
                                    beforeTransactionArgs.getTaskParam(), pluginClasses, instanceMap,
                                    beforeTransactionArgs.isCancel());
                    // This return leaves the try-with-resources without markRollback. doEffect has
                    // not run yet.
                    if (beforeDoEffectArgs.isCancel()) {
                        LOGGER.info("HisVersionEffectPluginRunner.runPlugins doEffect cancelled, entityNumber: {}",
                                hisModelEntityConfig.getEntityNumber());
                        return;
                    }
                    // 执行do effect
                    HisEffectDoEffectArgs doEffectArgs =
                            runDoEffectMethod(beforeDoEffectArgs.getHisModelEntityConfig(),
                                    beforeDoEffectArgs.getTaskParam(), pluginClasses, instanceMap);
                    // 执行after do effect
                    runAfterDoEffectMethod(doEffectArgs.getHisModelEntityConfig(),
                            doEffectArgs.getTaskParam(), pluginClasses, instanceMap);
                } catch (Exception e) {
                    // rollback
                    required.markRollback();
                    // Any plugin exception reaches here wrapped in InvocationTargetException, as
                    // does a missing hook method. The return means attachments and
                    // afterTransaction are skipped for the whole run.
                    LOGGER.error(ResManager.loadKDString(
                            "历史版本生效定时任务执行事务异常, 实体编码：{}。",
                            "HisVersionEffectPluginRunner_2",
                            "hrmp-hbp-business", new Object[0]), hisModelEntityConfig.getEntityNumber(), e);
                    return;
                }
            }
            // Kept in its own try so an attachment error does not stop afterTransaction.
            try {
                handleAttachment(param);
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString(
                        "历史版本生效定时任务附件处理异常, 实体编码：{}。",
                        "HisVersionEffectPluginRunner_3",
                        "hrmp-hbp-business", new Object[0]), hisModelEntityConfig.getEntityNumber(), e);
            }

            // after transaction
            runAfterTransactionMethod(hisModelEntityConfig, param, pluginClasses, instanceMap);
        } catch (Exception e) {
            // Catches failures outside the transaction: plugin instantiation, beforeTransaction
            // hooks and afterTransaction hooks. A failure in beforeTransaction ends the run before
            // any effect work.
            LOGGER.error(ResManager.loadKDString(
                    "历史版本生效定时任务执行异常, 实体编码：{}。",
                    "HisVersionEffectPluginRunner_4",
                    "hrmp-hbp-business", new Object[0]), hisModelEntityConfig.getEntityNumber(), e);
        }
    }

    /**
     * Must run first, because it is the only phase that creates plugin instances; later phases
     * only read them from instanceMap. Each class needs a public no-arg constructor. getMethod
     * also finds the interface's default methods, so a plugin that does not override a hook gets
     * the empty default.
     */
    private static HisEffectBeforeTransactionArgs runBeforeTransactionMethod(
            HisModelEntityConfig hisModelEntityConfig,
            HisVersionEffectTaskParam param,
            List<Class<IHisVersionEffectPlugin>> pluginClasses,
            Map<Class<IHisVersionEffectPlugin>, IHisVersionEffectPlugin> instanceMap) throws InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        HisEffectBeforeTransactionArgs beforeTransactionArgs = new HisEffectBeforeTransactionArgs(hisModelEntityConfig,
                param);
        for (Class<IHisVersionEffectPlugin> pluginClass : pluginClasses) {
            // With a duplicated class name, the second iteration overwrites the map entry. For
            // config [A, A], beforeTransaction runs on two different instances, but later phases
            // call the second instance twice.
            IHisVersionEffectPlugin hisVersionEffectPlugin = pluginClass.newInstance();
            instanceMap.put(pluginClass, hisVersionEffectPlugin);
            Method beforeTransaction = pluginClass.getMethod("beforeTransaction",
                    HisEffectBeforeTransactionArgs.class);
            beforeTransaction.invoke(hisVersionEffectPlugin, beforeTransactionArgs);
        }
        return beforeTransactionArgs;
    }

    private static HisEffectBeforeDoEffectArgs runBeforeDoEffectMethod(
            HisModelEntityConfig hisModelEntityConfig,
            HisVersionEffectTaskParam param,
            List<Class<IHisVersionEffectPlugin>> pluginClasses,
            Map<Class<IHisVersionEffectPlugin>, IHisVersionEffectPlugin> instanceMap, boolean isCancel)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Every plugin sees and may set the same cancel flag; runPlugins reads it only after the
        // loop.
        HisEffectBeforeDoEffectArgs beforeDoEffectArgs = new HisEffectBeforeDoEffectArgs(
                hisModelEntityConfig, param, isCancel);
        for (Class<IHisVersionEffectPlugin> pluginClass : pluginClasses) {
            IHisVersionEffectPlugin hisVersionEffectPlugin = instanceMap.get(pluginClass);
            Method beforeDoEffect = pluginClass.getMethod("beforeDoEffect",
                    HisEffectBeforeDoEffectArgs.class);
            beforeDoEffect.invoke(hisVersionEffectPlugin, beforeDoEffectArgs);
        }
        return beforeDoEffectArgs;
    }

    private static HisEffectDoEffectArgs runDoEffectMethod(HisModelEntityConfig hisModelEntityConfig,
                                                           HisVersionEffectTaskParam param,
                                                           List<Class<IHisVersionEffectPlugin>> pluginClasses,
                                                           Map<Class<IHisVersionEffectPlugin>,
                                                                   IHisVersionEffectPlugin> instanceMap)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A plugin that does not override doEffect runs the interface's default effect logic. Two
        // such plugins therefore run that logic twice on the same param.
        HisEffectDoEffectArgs doEffectArgs = new HisEffectDoEffectArgs(hisModelEntityConfig, param);
        for (Class<IHisVersionEffectPlugin> pluginClass : pluginClasses) {
            IHisVersionEffectPlugin hisVersionEffectPlugin = instanceMap.get(pluginClass);
            Method doEffect = pluginClass.getMethod("doEffect",
                    HisEffectDoEffectArgs.class);
            doEffect.invoke(hisVersionEffectPlugin, doEffectArgs);
        }
        return doEffectArgs;
    }

    private static void runAfterDoEffectMethod(HisModelEntityConfig hisModelEntityConfig,
                                               HisVersionEffectTaskParam param,
                                               List<Class<IHisVersionEffectPlugin>> pluginClasses,
                                               Map<Class<IHisVersionEffectPlugin>,
                                                       IHisVersionEffectPlugin> instanceMap)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Built from the config and param returned by the doEffect args, so any replacement a
        // plugin made there carries through.
        HisEffectAfterDoEffectArgs afterDoEffectArgs = new HisEffectAfterDoEffectArgs(hisModelEntityConfig, param);
        for (Class<IHisVersionEffectPlugin> pluginClass : pluginClasses) {
            IHisVersionEffectPlugin hisVersionEffectPlugin = instanceMap.get(pluginClass);
            Method afterDoEffect = pluginClass.getMethod("afterDoEffect",
                    HisEffectAfterDoEffectArgs.class);
            afterDoEffect.invoke(hisVersionEffectPlugin, afterDoEffectArgs);
        }
    }

    private static void runAfterTransactionMethod(HisModelEntityConfig hisModelEntityConfig,
                                                  HisVersionEffectTaskParam param,
                                                  List<Class<IHisVersionEffectPlugin>> pluginClasses,
                                                  Map<Class<IHisVersionEffectPlugin>,
                                                          IHisVersionEffectPlugin> instanceMap)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Built from runPlugins' own arguments rather than from the args of earlier phases.
        HisEffectAfterTransactionArgs afterTransactionArgs = new HisEffectAfterTransactionArgs(hisModelEntityConfig,
                param);
        for (Class<IHisVersionEffectPlugin> pluginClass : pluginClasses) {
            IHisVersionEffectPlugin hisVersionEffectPlugin = instanceMap.get(pluginClass);
            Method afterTransaction = pluginClass.getMethod("afterTransaction",
                    HisEffectAfterTransactionArgs.class);
            afterTransaction.invoke(hisVersionEffectPlugin, afterTransactionArgs);
        }
    }

    /**
     * Loads each name with Class.forName. Missing classes and other load errors are logged per
     * name and skipped, so one bad entry does not stop the rest. The cast is unchecked, so a class
     * that does not implement the interface fails only when runBeforeTransactionMethod
     * instantiates it.
     */
    private static List<Class<IHisVersionEffectPlugin>> getClasses(List<String> businessPlugins) {
        List<Class<IHisVersionEffectPlugin>> pluginClasses = Lists.newArrayListWithCapacity(10);
        for (String businessPlugin : businessPlugins) {
            try {
                Class<IHisVersionEffectPlugin> pluginClass =
                        (Class<IHisVersionEffectPlugin>) Class.forName(businessPlugin);
                pluginClasses.add(pluginClass);
            } catch (ClassNotFoundException e) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "业务插件“%s”不存在。",
                        "HisVersionEffectPluginRunner_1",
                        "hrmp-hbp-business", new Object[0]), businessPlugin);
                LOGGER.error(errorMsg, e);
            } catch (Exception e) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "业务插件“%s”定义错误。",
                        "HisVersionEffectPluginRunner_6",
                        "hrmp-hbp-business", new Object[0]), businessPlugin);
                LOGGER.error(errorMsg, e);
            }
        }
        return pluginClasses;
    }

    /**
     * 处理附件
     *
     * @param param 入参
     */
    private static void handleAttachment(HisVersionEffectTaskParam param) {
        // Null or empty means there is nothing to save, and the service is never called.
        List<HisModelAttachInfo> attachments = param.getAttachments();
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        // 保存附件
        HisModelAttachmentService.getInstance().saveAttachments(param.getEntityNumber(),
                attachments);
    }
}
