/* Stand-in for the host's schedule job store: the jobs are sch_job rows in the store. */
package kd.bos.schedule.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JobDao {
    public JobInfo get(String id) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "sch_job");
        return new JobInfo(id, job.getString("appid"), job.getString("taskclassname"),
                job.getBoolean("enable"));
    }
}
