/*
 * Configuration of one entity for coordination. from() builds it from a config map, and
 * getMainProValue uses it to pick the value that identifies the main record. employeeModel is a
 * code string: from() turns it into the field name kept in mainProField, and getMainProValue uses
 * it to choose which value to read from the params map. isSingle and supportDeleted stay false
 * unless the config holds a value that converts to a Boolean.
 */
package kd.hr.hbp.business.coordination.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;

/**
 * 实体配置
 */
public class EntityMetaInfo {
    private String entityNumber;
    /**
     * 实体名称
     */
    private String entityName;
    /**
     * 雇员模型
     */
    private String employeeModel;
    /**
     * 合并时的状态判断字段
     */
    private String mainProField;
    /**
     * 模型方案
     * 实体元数据的主数据模型
     */

    private String modelType;
    private boolean isSingle;
    private boolean supportDeleted = false;

    /**
     * For every code other than "2", params must contain an entityParams map keyed by entity
     * number. Code "2" returns personId as given, and code "1" returns the assignment id. Every
     * other code, including null, "0" and "4", takes the employee branch. The method returns null
     * when the needed entity object is absent.
     */
    public Object getMainProValue(Map<String, Object> params) {
        Map<String,DynamicObject> entityParams = (Map)params.get("entityParams");
        if ("1".equals(employeeModel)) {
            //岗位就是assignment
            DynamicObject assignment = entityParams.get("hrpi_assignment");
            return assignment == null ? null : assignment.get("id");
        } else if ("2".equals(employeeModel)) {
            return params.get("personId");
        } else {
            DynamicObject employee = entityParams.get("hrpi_employee");
            // The method reads boid when the employee's type defines that property and falls back
            // to id otherwise. Checking the type first avoids reading a property the object does
            // not have.
            return employee == null ? null : (employee.getDynamicObjectType().getProperties().containsKey("boid") ? employee.get("boid") : employee.get("id"));
        }
    }

    public static EntityMetaInfo from(Map<String, Object> config) {
        EntityMetaInfo result = new EntityMetaInfo();
        result.setEntityNumber((String) config.get("entityNumber"));//entityNumber
        result.setEntityName((String) config.get("entityName"));//entityName
        result.setEmployeeModel((String) config.get("employeeModel"));//employeeModel
        result.setModelType((String) config.get("modelType"));// 设置实体的数据模型

        String employeeModel = result.getEmployeeModel();

        // Codes "0" and "1" take the field name from the config (employeeField or
        // assignmentField), which is null when that key is absent. Code "4" fixes it to
        // "employee", and any other code, including null, uses "id". For example, employeeModel
        // "2" gives mainProField "id".
        if ("0".equals(employeeModel)) {
            result.setMainProField((String) config.get("employeeField"));
        } else if ("1".equals(employeeModel)) {
            result.setMainProField((String) config.get("assignmentField"));
        } else if("4".equals(employeeModel)) {
            result.setMainProField("employee");
        }else{
            result.setMainProField("id");
        }
        // A null conversion result leaves the false default in place rather than unboxing null.
        // The same rule applies to isDelete below.
        Boolean isSingle = (Boolean) ObjectConverter.convert(config.get("isSingle"), Boolean.class, true);
        if (isSingle != null) {
            result.setSingle(isSingle);
        }
        Boolean isDelete = (Boolean) ObjectConverter.convert(config.get("isDelete"), Boolean.class, true);
        if (isDelete != null) {
            result.setSupportDeleted(isDelete);
        }
        return result;
    }

    /**
     * 获取实体编码
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 设置实体编码
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 获取实体名称
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 设置实体名称
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取雇员模型
     */
    public String getEmployeeModel() {
        return employeeModel;
    }

    /**
     * 设置雇员模型
     */
    public void setEmployeeModel(String employeeModel) {
        this.employeeModel = employeeModel;
    }

    /**
     * 获取合并时的状态判断字段
     */
    public String getMainProField() {
        return mainProField;
    }

    /**
     * 设置合并时的状态判断字段
     */
    public void setMainProField(String mainProField) {
        this.mainProField = mainProField;
    }

    /**
     * 获取数据模型
     */
    public String getModelType() {
        return modelType;
    }

    /**
     * 设置数据模型
     */
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }


    /**
     * 获取是否单例
     */
    public boolean isSingle() {
        return isSingle;
    }

    /**
     * 设置是否单例
     */
    public void setSingle(boolean single) {
        isSingle = single;
    }

    public boolean isSupportDeleted() {
        return supportDeleted;
    }

    public void setSupportDeleted(boolean supportDeleted) {
        this.supportDeleted = supportDeleted;
    }
}
