/* Stand-in for the host's schedule server: its object factory gives the job store. */
package kd.bos.schedule.server;

import kd.bos.schedule.dao.JobDao;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final JobDao jobDao = new JobDao();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ScheduleService getObjectFactory() {
        return this;
    }

    public JobDao getJobDao() {
        return jobDao;
    }
}
