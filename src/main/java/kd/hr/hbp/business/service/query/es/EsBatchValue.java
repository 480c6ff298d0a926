/*
 * One document in a batch save: its id and the field values to write, with the array held as given
 * and not copied.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * 批量保存中的一条文档：主键与字段值
 */
public class EsBatchValue {

    private Object id;

    private EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
