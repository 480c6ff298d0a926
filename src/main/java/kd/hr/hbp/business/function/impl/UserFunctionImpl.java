/*
 * Resolves a person's own, leader or department-leader accounts from an in-memory map that this
 * class reads but never fills. The map is supplied through setEntityUserMap or changed through
 * getEntityUserMap. Each lookup normalises the person ID and then tries four keys for the current
 * tenant in a fixed order. It returns the first non-blank serialised account set. A daily task
 * clears the map after a day with no lookup.
 */
package kd.hr.hbp.business.function.impl;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户功能实现类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class UserFunctionImpl {

    private static final Log LOGGER = LogFactory.getLog(UserFunctionImpl.class);

    private static final ScheduledExecutorService SCHEDULER_SERVICE = Executors.newSingleThreadScheduledExecutor();

    private static final UserFunctionImpl INSTANCE = new UserFunctionImpl();

    /**
     * Keyed by tenant ID plus a lookup prefix; each value maps a person ID to a set of account
     * IDs. Because it is static, the instance setter replaces it for every caller.
     */
    private static Map<String, Map<Long, Set<String>>> entityUserMap = Maps.newHashMapWithExpectedSize(16);

    static {
        SCHEDULER_SERVICE.scheduleAtFixedRate(() -> {
            UserFunctionImpl instance = UserFunctionImpl.getInstance();
            long useTime = instance.getLastUseTime();
            long currentTime = System.currentTimeMillis();
            // The period and the threshold are both one day, so an unused map is cleared between
            // one and two days after the last lookup.
            if (currentTime - useTime > (24*60*60*1000)){
                instance.releaseCache();
            }
        }, 0, 1, TimeUnit.DAYS);
    }

    /**
     * Written by each public lookup and read by the scheduler thread.
     */
    private long lastUseTime = System.currentTimeMillis();

    private UserFunctionImpl() {}

    public static UserFunctionImpl getInstance() {
        return INSTANCE;
    }

    /**
     *
     * @param personIdObj 人员id
     * @return 自己账号
     */
    public String getSelfUserId(Object personIdObj) {
        // Accepts a DynamicObject primary key, a Long or a numeric String. Other types and
        // unparsable strings return the empty string. A primary key that is not a Long makes the
        // (long) cast throw ClassCastException.
        lastUseTime = System.currentTimeMillis();
        String leaderUserIds = "";
        long personId;
        if (personIdObj instanceof DynamicObject){
            personId = (long) (((DynamicObject) personIdObj).getPkValue());
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            }catch (Exception e){
                return leaderUserIds;
            }
        }else {
            return leaderUserIds;
        }
        // Later keys are tried only while the result is blank, so a bos_user entry wins over the
        // hrpi_ entries even when they differ.
        final String tenantId = RequestContext.get().getTenantId();
        //按用户缓存查找
        leaderUserIds = getLeaders(tenantId, "getPreSelfbos_user", personId);
        if (StringUtils.isBlank(leaderUserIds)) {
            //按在岗信息缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreSelfhrpi_empposorgrel", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按员工缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreSelfhrpi_employee", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按任职缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreSelfhrpi_assignment", personId);
        }
        return leaderUserIds;
    }


    /**
     *
     * @param personIdObj 人员id
     * @return 上级账号
     */
    public String getLeaderUserId(Object personIdObj) {
        // Uses the same ID handling and fallback order as getSelfUserId, with the getPreLeader
        // prefixes.
        lastUseTime = System.currentTimeMillis();
        String leaderUserIds = "";
        long personId;
        if (personIdObj instanceof DynamicObject){
            personId = (long) (((DynamicObject) personIdObj).getPkValue());
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            }catch (Exception e){
                return leaderUserIds;
            }
        }else {
            return leaderUserIds;
        }

        final String tenantId = RequestContext.get().getTenantId();
        //按用户缓存查找
        leaderUserIds = getLeaders(tenantId, "getPreLeaderbos_user", personId);
        if (StringUtils.isBlank(leaderUserIds)) {
            //按在岗信息缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreLeaderhrpi_empposorgrel", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按员工缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreLeaderhrpi_employee", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按任职缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreLeaderhrpi_assignment", personId);
        }
        return leaderUserIds;
    }


    /**
     * Department-leader lookup with the same ID handling and fallback order, using the
     * getPreDeptLeader prefixes.
     */
    public String getDeptLeaderUserId(Object personIdObj) {
        lastUseTime = System.currentTimeMillis();
        String leaderUserIds = "";
        long personId;
        if (personIdObj instanceof DynamicObject){
            personId = (long) (((DynamicObject) personIdObj).getPkValue());
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            }catch (Exception e){
                return leaderUserIds;
            }
        }else {
            return leaderUserIds;
        }

        final String tenantId = RequestContext.get().getTenantId();
        //按用户缓存查找
        leaderUserIds = getLeaders(tenantId, "getPreDeptLeaderbos_user", personId);
        if (StringUtils.isBlank(leaderUserIds)) {
            //按在岗信息缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreDeptLeaderhrpi_empposorgrel", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按员工缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreDeptLeaderhrpi_employee", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            //按任职缓存查找
            leaderUserIds = getLeaders(tenantId, "getPreDeptLeaderhrpi_assignment", personId);
        }
        return leaderUserIds;
    }

    /**
     * 按租户和前缀拼接缓存键，返回人员对应账号集合的JSON串，未找到时返回空串
     */
    private String getLeaders(String tenantId, String preKey, long personId){
        // For tenant "t1" and prefix "getPreLeaderbos_user" the key is "t1getPreLeaderbos_user". A
        // missing or empty map or set yields "", so the caller moves on to the next prefix.
        String key = tenantId + preKey;
        Map<Long, Set<String>> leaderUserIdMap = entityUserMap.get(key);
        if (MapUtils.isNotEmpty(leaderUserIdMap)) {
            Set<String> leaderUserIds = leaderUserIdMap.get(personId);
            if (CollectionUtils.isNotEmpty(leaderUserIds)) {
                return SerializationUtils.toJsonString(leaderUserIds);
            }
        }
        return "";
    }

    private void releaseCache(){
        // Clears the current map in place, so a map passed to setEntityUserMap is emptied for its
        // caller too.
        if (entityUserMap.size() > 0) {
            entityUserMap.clear();
        }
    }

    public Map<String, Map<Long, Set<String>>> getEntityUserMap() {
        // Returns the live static map, not a copy; changes made through it are seen by every
        // lookup.
        return entityUserMap;
    }

    public void setEntityUserMap(Map<String, Map<Long, Set<String>>> entityUserMap) {
        UserFunctionImpl.entityUserMap = entityUserMap;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }
}
