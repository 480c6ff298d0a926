/* Stand-in for the host's schedule job: its id, app, task class, enable flag and type. */
package kd.bos.schedule.api;

public class JobInfo {
    private final String id;
    private final String appId;
    private final String taskClassName;
    private final boolean enable;
    private JobType jobType;

    public JobInfo(String id, String appId, String taskClassName, boolean enable) {
        this.id = id;
        this.appId = appId;
        this.taskClassName = taskClassName;
        this.enable = enable;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }
}
