/*
 * Coordination context for employee data built on CoordContext. On construction it registers a
 * property blacklist for the hrpi_empposorgrel entity, pins four entity keys to fixed entity
 * numbers, and adds a filter that drops rows with no employee. All shorter constructors route to
 * the three-argument one and pass null for the missing arguments. The flowTypeDiv flag starts true
 * and marks whether the before-effect and after-effect stages are split by workflow type.
 */
package kd.hr.hbp.business.coordination.model;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 人事异动特性：生效前处理阶段、生效后处理阶段按工作流类型分段处理
 */
public class EmployeeCoordContext extends CoordContext {

    private boolean flowTypeDiv = true;

    public EmployeeCoordContext(List<QFilter> filters) {
        this(filters, null, null);
    }

    public EmployeeCoordContext(List<QFilter> filters, Date currentPullDate) {
        this(filters, currentPullDate, null);
    }

    public EmployeeCoordContext(List<QFilter> filters, Map<Long, List<DynamicObject>> billsOfChgRecord) {
        this(filters, null, billsOfChgRecord);
    }

    public EmployeeCoordContext(List<QFilter> filters, Date currentPullDate, Map<Long, List<DynamicObject>> billsOfChgRecord) {
        super(filters, currentPullDate, billsOfChgRecord);
        // 任职关系实体的属性黑名单
        Set<String> props = Sets.newHashSetWithExpectedSize(8);
        // The set is put into the map before it is filled, and the map holds that same set object,
        // so the adds below are still seen through propBlackListOfEntity.
        propBlackListOfEntity.put("hrpi_empposorgrel", props);
        props.add("adminorgvid");
        props.add("positionvid");
        props.add("jobvid");
        // 指定几个实体编码标识固定
        fixedEntities.put("employeev", "hrpi_employee");
        fixedEntities.put("assignment", "hrpi_assignment");
        fixedEntities.put("empposorgrel", "hrpi_empposorgrel");
        fixedEntities.put("assignmentmag", "hrpi_assignmentmag");
        //雇员无员工不参与协调计划
        filters.add(new QFilter("employee.id","!=",0L));
    }

    public boolean isFlowTypeDiv() {
        return flowTypeDiv;
    }

    public void setFlowTypeDiv(boolean flowTypeDiv) {
        this.flowTypeDiv = flowTypeDiv;
    }

    /**
     * The override only delegates to the parent, so the behaviour is entirely the parent's.
     */
    @Override
    public boolean isFixedEntity(String entityName) {
        return super.isFixedEntity(entityName);
    }
}
