/*
 * Wraps an IReportQueryPlan in a CGLIB subclass whose calls are all forwarded to the wrapped bean.
 * For the listed query method names, the call runs with read-write routing for "hrptmc" on the
 * thread, with the reference basedata cache disabled, and inside a new transaction. Both thread
 * settings are always restored afterwards. Exceptions are normalised: KDException passes through
 * unchanged, a compiler error about a null-to-null join becomes a dedicated business error, and
 * anything else becomes a generic query failure.
 */
package kd.hr.hbp.business.service.complexobj;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.flink.optimizer.CompilerException;

/**
 * CGLIB动态代理
 *
 */
public class ReportQueryPlanCglibProxy<E extends IReportQueryPlan> implements MethodInterceptor {

    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanCglibProxy.class);

    /**
     * Matched by method name only, so every overload of these methods is wrapped.
     */
    private static final List<String> proxyMethods = new ArrayList<>(10);
    static {
        proxyMethods.add("queryDataSet");
        proxyMethods.add("queryMap");
        proxyMethods.add("queryDataCount");
        proxyMethods.add("queryDimensionData");
    }

    private final Enhancer enhancer = new Enhancer();
    private final E bean;

    public ReportQueryPlanCglibProxy(E bean) {
        this.bean = bean;
    }

    /**
     * The subclass is built through a constructor taking HRComplexObjContext, so the bean's class
     * must declare one. That constructor runs again for the proxy; for ReportQueryPlanByService,
     * this instantiates the service class a second time.
     */
    @SuppressWarnings("unchecked")
    public E getProxy() {
        // 设置需要创建子类的 -- 类
        enhancer.setSuperclass(bean.getClass());
        // 设置拦截器
        enhancer.setCallback(this);
        // 通过字节码技术动态创建子类实例
        return (E) enhancer.create(new Class[]{HRComplexObjContext.class}, new Object[]{bean.getContext()});
    }

    /**
     *自定义方法拦截器
     * @param obj 增强的对象
     * @param method 拦截的方法
     * @param objects 接受的参数数组
     * @param methodProxy 要触发父类的方法对象
     * @return 方法执行后的结果
     * @throws Throwable 异常
     */
    @Override
    public Object intercept(Object obj, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // Calls go to the original bean through reflection, not through methodProxy, so the bean's
        // own state serves every call.
        String methodName = method.getName();
        Object invoke = null;
        try {
            if (proxyMethods.contains(methodName)) {
                // 设置线程变量，使用读写库
                DB.beginThreadAutoReadWrite("hrptmc");
                // The transaction handle closes before this finally block runs. Routing and cache
                // settings are then reset even when the call throws.
                try {
                    CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                    try(TXHandle ignored = TX.requiresNew()){
                        invoke = method.invoke(bean, objects);
                    }
                } finally {
                    // 解除线程变量
                    DB.endThreadReadWrite();
                    CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
                }
            } else {
                invoke = method.invoke(bean, objects);
            }
        }catch (KDException bizExc) {
            throw bizExc;
        }catch (Exception e){
            if(e instanceof InvocationTargetException){
                Throwable targetException = ((InvocationTargetException)e).getTargetException();
                if(targetException instanceof KDException){
                    throw targetException;
                }
                if(targetException instanceof AlgoException){
                    Throwable cause = targetException.getCause();
                    if(cause instanceof CompilerException){
                        String message = cause.getMessage();
                        // Only this marker in the compiler message turns into the dedicated join
                        // error; other compiler failures fall through to the generic message.
                        if(HRStringUtils.isNotEmpty(message) && message.contains("(1:null)(2:null)")){
                            throw new KDBizException(new ErrorCode("ksqlQueryAgain", ResManager.loadKDString("分析对象关联条件错误，存在null关联null的数据，请修改分析对象关联条件或切换KSQL方案", "ReportQueryPlanCglibProxy_1", "hrmp-hbp-business", new Object[0])));
                        }
                    }
                }
            }
            // Any other failure, including unmatched AlgoException cases, is logged with its stack
            // trace. The caller receives only a generic message without the original cause.
            LOGGER.error("QueryService exception",e);
            throw new KDBizException(ResManager.loadKDString("服务异常，数据查询失败", "ReportQueryPlanCglibProxy_0", "hrmp-hbp-business", new Object[0]));
        }

        return invoke;
    }
}
