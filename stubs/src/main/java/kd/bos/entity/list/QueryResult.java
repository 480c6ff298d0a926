/* Stand-in for the host's list query result: the page's rows and the counts shown by the list. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private int dataCount;
    private int billDataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
