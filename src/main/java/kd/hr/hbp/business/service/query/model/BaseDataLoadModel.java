/*
 * Holds what is needed to load records of one entity: its entity number, a key type compared
 * against the "string" and "bigint" constants, and a set of field names. Field names can be added
 * one at a time, and the set is created on first use. getLoadFieldStr renders them as one
 * comma-joined string.
 */
package kd.hr.hbp.business.service.query.model;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BaseDataLoadModel {

    private String entityNumber;

    private String pkType;

    /** 标识需要load的字段 **/
    private Set<String> loadFields;

    public static String PKTYPE_STR = "string";
    public static String PKTYPE_LONG = "bigint";

    public BaseDataLoadModel(String entityNumber, String pkType,  Set<String> loadFields){
        this.entityNumber = entityNumber;
        this.pkType = pkType;
        this.loadFields = loadFields;
    }

    public BaseDataLoadModel(){

    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    public Set<String> getLoadFields() {
        return loadFields;
    }

    public void setLoadFields(Set<String> loadFields) {
        this.loadFields = loadFields;
    }

    /**
     * True only when pkType equals "bigint" exactly; a null or "string" key type gives false.
     */
    public boolean pkIsLong(){
        return PKTYPE_LONG.equals(pkType);
    }

    public String getLoadFieldStr(){

        // A null or empty set yields null rather than an empty string, so callers must check for
        // null.
        if (loadFields == null || loadFields.size() == 0){
            return null;
        }
        String[] fieldArrs = new String[loadFields.size()];
        return StringUtils.join(loadFields.toArray(fieldArrs), ',');
    }

    public void addLoadField(String fieldName){
        // Creating the set here lets the no-arg constructor be used. A HashSet drops duplicate
        // names and keeps no order, so the order of the joined string is not fixed.
        if (loadFields == null){
            this.loadFields = new HashSet<>(16);
        }
        this.loadFields.add(fieldName);
    }
}
