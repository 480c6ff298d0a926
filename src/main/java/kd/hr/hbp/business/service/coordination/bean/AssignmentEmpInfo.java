/*
 * Immutable carrier tying a change to an assignment id and to the entity name and data id that
 * hold it. The data id is typed as Object, so its concrete type is whatever the creator passes in.
 */
package kd.hr.hbp.business.service.coordination.bean;

/**
 * 任职员工信息：变动对应的任职id、任职类实体及其数据id。
 */
public class AssignmentEmpInfo {
    private final Long assignmentId;
    private final String entityName;
    private final Object entityId;

    public AssignmentEmpInfo(Long assignmentId, String entityName, Object entityId) {
        this.assignmentId = assignmentId;
        this.entityName = entityName;
        this.entityId = entityId;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getEntityId() {
        return entityId;
    }
}
