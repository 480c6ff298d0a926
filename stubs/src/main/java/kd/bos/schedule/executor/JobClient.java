/*
 * Stand-in for the host's job dispatcher: runs the job's task class at once through its execute,
 * recording the run as a sch_task row of the job (RUNNING, then COMPLETED or FAILED).
 */
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
    public static void dispatch(JobInfo jobInfo) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("job", Long.valueOf(jobInfo.getId()));
        task.set("status", "RUNNING");
        SaveServiceHelper.save(new DynamicObject[]{task});
        try {
            AbstractTask job = (AbstractTask) Class.forName(jobInfo.getTaskClassName()).getDeclaredConstructor().newInstance();
            job.execute(RequestContext.get(), new HashMap<>());
            task.set("status", "COMPLETED");
        } catch (ReflectiveOperationException | RuntimeException e) {
            task.set("status", "FAILED");
            throw e instanceof KDException ? (KDException) e : new KDException(e, e.getMessage());
        } finally {
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }
}
