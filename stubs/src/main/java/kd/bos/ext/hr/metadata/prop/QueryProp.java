/* Stand-in for the HR extension's query field: a reference whose base entity id names a query entity. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp {
    public QueryProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
