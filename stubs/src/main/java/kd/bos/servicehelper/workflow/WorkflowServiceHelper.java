/*
 * Stand-in for the host's workflow service: the process definitions deployed per entity and the
 * running process instances, one per business key; aborting an instance ends it.
 */
package kd.bos.servicehelper.workflow;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;

public class WorkflowServiceHelper {
    private static final Set<String> PROC_DEFS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> INSTANCES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1);

    /** Deploys a process definition for an entity, as an administrator does. */
    public static void deployProcDef(String entityNumber) {
        PROC_DEFS.add(entityNumber);
    }

    /** Starts a process instance for a business object, as submitting a bill does; returns its id. */
    public static Long startProcess(String businessKey, String entityNumber) {
        return INSTANCES.computeIfAbsent(entityNumber + "#" + businessKey, k -> IDS.getAndIncrement());
    }

    public static Boolean existProcDefByEntityNumber(String entityNumber) {
        return PROC_DEFS.contains(entityNumber);
    }

    public static Long getProInsIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return INSTANCES.get(entityNumber + "#" + businessKey);
    }

    public static void abortProcessInstance(Long processInstanceId) {
        if (processInstanceId == null || !INSTANCES.values().remove(processInstanceId)) {
            throw new KDBizException("process instance " + processInstanceId + " is not running");
        }
    }
}
