/*
 * Answers whether an employee has a labour contract bill in the in-process handle status. It
 * checks a lazily loaded set of employee IDs held by one shared instance. The first lookup after
 * start or after a release queries every in-process bill's employee field. Later lookups only
 * probe the set. A background task drops the set ten minutes or more after it was loaded, so the
 * next call reloads it.
 */
package kd.hr.hbp.business.function.impl;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 劳动合同单功能实现类
 *
 */
public class ContractFunctionImpl {

    private static final Log LOGGER = LogFactory.getLog(ContractFunctionImpl.class);

    private static final ScheduledExecutorService SCHEDULER_SERVICE = Executors.newSingleThreadScheduledExecutor();

    /** 劳动合同单实体 */
    private static final String META_NUMBER_CONTRACT_BILL = "hlcm_contractapplyhandle";

    /**
     * Declared before the static block because static initialisers run in textual order, and the
     * zero-delay scheduled task reads this instance through getInstance.
     */
    private static final ContractFunctionImpl INSTANCE = new ContractFunctionImpl();

    /** 处理状态 */
    private static final String FIELD_HANDLE_STATUS = "handlestatus";
    /** 处理状态：进行中 */
    private static final String VALUE_OF_HANDLE_STATUS_IN_PROCESS = "2";
    /** 员工 */
    private static final String FIELD_EMPLOYEE = "employee";

    static {
        SCHEDULER_SERVICE.scheduleAtFixedRate(() -> {
            ContractFunctionImpl instance = ContractFunctionImpl.getInstance();
            long useTime = instance.getLastUseTime();
            long currentTime = System.currentTimeMillis();
            // The period and the threshold are both ten minutes. As a result, the set survives for
            // up to about twenty minutes after it was loaded.
            if (currentTime - useTime > (10*60*1000)){
                instance.releaseCache();
            }
        }, 0, 10, TimeUnit.MINUTES);
    }

    private Set<Long> inProcessContractEmpIdSet = null;

    /**
     * True only after a query returned at least one row; while it is false, every lookup queries
     * again.
     */
    private boolean getCache = false;

    private long lastUseTime = System.currentTimeMillis();

    private ContractFunctionImpl() {}

    public static ContractFunctionImpl getInstance() {
        return INSTANCE;
    }

    public Boolean getContractInTheProcess(Object empObj) {
        Long empId;
        // Accepts a DynamicObject (its primary key), a Long or a numeric String. Null, other
        // types, or a string such as "abc" that Long.parseLong rejects return false without
        // touching the cache.
        if (empObj instanceof DynamicObject){
            empId = (Long) (((DynamicObject) empObj).getPkValue());
        } else if (empObj instanceof Long) {
            empId = (Long) empObj;
        } else if (empObj instanceof String) {
            try {
                empId = Long.parseLong((String) empObj);
            }catch (Exception e){
                return false;
            }
        }else {
            return false;
        }

        synchronized (this) {
            if (!getCache) {
                updateCache();
            }

            // Still null when the query found no in-process bills, so no employee matches.
            if (inProcessContractEmpIdSet == null)
                return false;
            return inProcessContractEmpIdSet.contains(empId);
        }
    }

    private void updateCache() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(META_NUMBER_CONTRACT_BILL);
        DynamicObject[] empIds = helper.queryOriginalArray(FIELD_EMPLOYEE, new QFilter[]{
                new QFilter(FIELD_HANDLE_STATUS, "=", VALUE_OF_HANDLE_STATUS_IN_PROCESS)
        });
        // When there are no rows, the flag and set stay as they were, so the next lookup queries
        // again.
        if (empIds == null || empIds.length <= 0)
            return;
        // A new set replaces the old one rather than merging, so bills no longer in process drop
        // out.
        inProcessContractEmpIdSet = Sets.newHashSetWithExpectedSize(empIds.length);
        for (DynamicObject empIdDy : empIds) {
            long empId = empIdDy.getLong(FIELD_EMPLOYEE);
            inProcessContractEmpIdSet.add(empId);
        }
        LOGGER.info("inProcessContractEmpIdSet_size={}", inProcessContractEmpIdSet.size());
        LOGGER.info("inProcessContractEmpIdSet_{}", inProcessContractEmpIdSet);
        // Stamped when the set is loaded, not on each lookup, so steady lookups still let the
        // scheduler thread release it and the next call reload it.
        lastUseTime = System.currentTimeMillis();
        getCache = true;
    }

    private synchronized void releaseCache(){
        if (inProcessContractEmpIdSet != null) {
            LOGGER.info("inProcessContractEmpIdSet_clear_size={}", inProcessContractEmpIdSet.size());
            inProcessContractEmpIdSet.clear();
        }
        inProcessContractEmpIdSet = null;
        getCache = false;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }
}
