/* Stand-in for the host's ORM input: the selected columns of an entity's rows in the in-memory store. */
package kd.bos.algo.input;

import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> read() {
        return MemoryStore.query(entityName, MemoryStore.columns(selectFields), filters, null, -1);
    }
}
