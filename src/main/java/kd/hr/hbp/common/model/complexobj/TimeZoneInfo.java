/*
 * Pairs a time-zone identifier with an integer conversion-type code. Both stay null until set, and
 * a null code is distinct from 0.
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 字段时区信息
 */
public class TimeZoneInfo {
    private Integer timeZoneTransType;
    private String timeZone;

    public Integer getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(Integer timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
