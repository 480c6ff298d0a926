/*
 * Holds two maps as one result: one is described as batch-setting id to person id, the other is
 * keyed by Long with AssignmentEmpInfo values.
 */
package kd.hr.hbp.business.service.coordination.bean;

import java.util.Map;

public class AssignmentTableResult {
    /**
     * key:人员批量设置id，vlaue:人员id
     */
    private Map<Long,Long> noAssignmentEmpMap;

    private Map<Long,AssignmentEmpInfo> assignmentEmpMap;

    /**
     * Keeps the given map references as they are, so later changes to either map show through the
     * getters.
     */
    public AssignmentTableResult(Map<Long,Long> noAssignmentEmpMap,Map<Long,AssignmentEmpInfo> assignmentEmpMap){
        this.noAssignmentEmpMap=noAssignmentEmpMap;
        this.assignmentEmpMap=assignmentEmpMap;
    }

    /**
     * Both maps stay null until their setters are called.
     */
    public AssignmentTableResult(){

    }

    public Map<Long, Long> getNoAssignmentEmpMap() {
        return noAssignmentEmpMap;
    }

    public void setNoAssignmentEmpMap(Map<Long, Long> noAssignmentEmpMap) {
        this.noAssignmentEmpMap = noAssignmentEmpMap;
    }

    public Map<Long, AssignmentEmpInfo> getAssignmentEmpMap() {
        return assignmentEmpMap;
    }

    public void setAssignmentEmpMap(Map<Long, AssignmentEmpInfo> assignmentEmpMap) {
        this.assignmentEmpMap = assignmentEmpMap;
    }
}
