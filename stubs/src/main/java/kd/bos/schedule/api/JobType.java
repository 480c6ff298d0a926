/* Stand-in for the host's schedule job type. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
