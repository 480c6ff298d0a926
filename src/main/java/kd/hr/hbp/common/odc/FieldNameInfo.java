/*
 * Holds the names of the eight organization-design fields of one entity, together with a mutable
 * map from field name to the id held in that field by the data being checked. The names are fixed
 * by the constructor. The value map starts empty and is filled by callers through
 * getFieldValueMap. getFieldValue reads a single id and falls back to 0 for a field with no entry.
 * getFieldNames returns the eight names in constructor order.
 */
package kd.hr.hbp.common.odc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个实体上组织设计相关字段的字段名，以及当前校验数据在这些字段上的id值。
 */
public class FieldNameInfo {

    private final String adminOrgFieldName;

    private final String positionFieldName;

    private final String jobFieldName;

    private final String jobScmFieldName;

    private final String jobLevelScmFieldName;

    private final String jobGradeScmFieldName;

    private final String jobLevelFieldName;

    private final String jobGradeFieldName;

    /**
     * 字段名到字段值（基础资料id，未填为 0）
     */
    private final Map<String, Long> fieldValueMap = new HashMap<>();

    /**
     * The arguments are stored as given; a null name is kept and later appears in getFieldNames.
     */
    public FieldNameInfo(String adminOrgFieldName, String positionFieldName, String jobFieldName, String jobScmFieldName,
            String jobLevelScmFieldName, String jobGradeScmFieldName, String jobLevelFieldName, String jobGradeFieldName) {
        this.adminOrgFieldName = adminOrgFieldName;
        this.positionFieldName = positionFieldName;
        this.jobFieldName = jobFieldName;
        this.jobScmFieldName = jobScmFieldName;
        this.jobLevelScmFieldName = jobLevelScmFieldName;
        this.jobGradeScmFieldName = jobGradeScmFieldName;
        this.jobLevelFieldName = jobLevelFieldName;
        this.jobGradeFieldName = jobGradeFieldName;
    }

    public String getAdminOrgFieldName() {
        return adminOrgFieldName;
    }

    public String getPositionFieldName() {
        return positionFieldName;
    }

    public String getJobFieldName() {
        return jobFieldName;
    }

    public String getJobScmFieldName() {
        return jobScmFieldName;
    }

    public String getJobLevelScmFieldName() {
        return jobLevelScmFieldName;
    }

    public String getJobGradeScmFieldName() {
        return jobGradeScmFieldName;
    }

    public String getJobLevelFieldName() {
        return jobLevelFieldName;
    }

    public String getJobGradeFieldName() {
        return jobGradeFieldName;
    }

    /**
     * 全部字段名
     */
    public List<String> getFieldNames() {
        // Returns a new fixed-size list on each call, in constructor order, so add and remove on
        // it throw UnsupportedOperationException. A shared name appears twice.
        return Arrays.asList(adminOrgFieldName, positionFieldName, jobFieldName, jobScmFieldName, jobLevelScmFieldName,
                jobGradeScmFieldName, jobLevelFieldName, jobGradeFieldName);
    }

    /**
     * Returns the live map rather than a copy; writing into it is how the values read by
     * getFieldValue get set.
     */
    public Map<String, Long> getFieldValueMap() {
        return fieldValueMap;
    }

    /**
     * 字段的值，未设置时为 0
     */
    public Long getFieldValue(String fieldName) {
        // A field with no entry gives 0L. A field stored with a null value gives null, because
        // getOrDefault only falls back when the key is absent.
        return fieldValueMap.getOrDefault(fieldName, 0L);
    }

    @Override
    public String toString() {
        // Prints only the field-value map and not the field names.
        return "FieldNameInfo" + fieldValueMap;
    }
}
