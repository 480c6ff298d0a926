/*
 * Event data for choosing a portal view scheme: the employee and assignment ids come in through a
 * map, and an extension can put the chosen scheme id in result. The setters return this, so
 * several values can be set in one chained call. All three fields are boxed Longs and may be null.
 */
package kd.sdk.hr.hbp.business.extpoint.hssc;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 匹配门户视图方案时需要的基本参数
 *
 */
@SdkPublic(scriptName = "门户视图方案事件参数")
public class PortalSchemeEventArgs {

    /**
     * 人员id
     */
    private Long employeeId;

    /**
     * 岗位任职id
     */
    private Long assignmentId;

    /**
     * 门户视图方案id(result为最终结果)
     */
    private Long result;

    /**
     * 人员id、岗位任职id
     */
    public PortalSchemeEventArgs(Map<String, Long> personModelId){
        // A null or empty map leaves both ids null rather than failing, so extensions must allow
        // for missing ids.
        if(personModelId == null || personModelId.isEmpty()) {
            return;
        }
        // Reads the keys employeeId and assignmentId exactly; a missing key, or a key in other
        // casing, leaves that id null.
        this.employeeId = personModelId.get("employeeId");
        this.assignmentId = personModelId.get("assignmentId");
    }

    /**
     * 获取 人员id
     *
     * @return employeeId
     */
    public Long getEmployeeId() {
        return employeeId;
    }

    /**
     * 设置 人员id
     *
     * @param employeeId 人员id
     */
    public PortalSchemeEventArgs setEmployeeId(Long employeeId) {
        // Returns this so calls chain, for example args.setEmployeeId(1L).setResult(2L).
        this.employeeId = employeeId;
        return this;
    }

    /**
     * 获取 岗位任职id
     *
     * @return assignmentId
     */
    public Long getAssignmentId() {
        return assignmentId;
    }

    /**
     * 设置 岗位任职id
     *
     * @param assignmentId 岗位任职id
     */
    public PortalSchemeEventArgs setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
        return this;
    }

    /**
     * 获取 门户视图方案id
     *
     * @return result
     */
    public Long getResult() {
        // Null until an extension sets it, which lets the caller tell that no scheme was chosen.
        return result;
    }

    /**
     * 设置 门户视图方案id
     *
     * @param result result
     */
    public PortalSchemeEventArgs setResult(Long result) {
        // The value set here is the final scheme id as far as these args carry it; a later call
        // replaces an earlier one.
        this.result = result;
        return this;
    }

    @Override
    public String toString() {
        // Prints all three fields, with null values shown as the text null, for example
        // PortalSchemeEventArgs{employeeId=null, assignmentId=null, result=null} after an empty
        // map.
        return "PortalSchemeEventArgs{" +
                "employeeId=" + employeeId +
                ", assignmentId=" + assignmentId +
                ", result=" + result +
                '}';
    }
}
