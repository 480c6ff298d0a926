/*
 * Fills multi-select base data on rows in three steps that must run in order.
 * buildMulBaseDataDataMap loads the owners in ownerIds and keeps each owner's collection by
 * primary key. addMulBaseDataRow queues rows, and loadAndFillMulBaseDataRows copies each owner's
 * collection into its queued rows. Filling before loading finds no values, skips every row and
 * still empties the queue.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 列表行的多选基础资料取值：按所属数据的主键批量读出多选基础资料集合，行构建完后填到各行上
 */
public class HRMulBaseDataMapper {

    private final MainEntityType ownerEntityType;

    private final List<Object> ownerIds;

    private final MulBasedataProp mulBasedataProp;

    /**
     * 所属数据主键 -> 多选基础资料集合
     */
    private final Map<Object, DynamicObjectCollection> mulBaseDataMap = new HashMap<>(16);

    /**
     * 待填充的行：行、行上的多选基础资料属性、所属数据主键
     */
    private final List<Object[]> pendingRows = new ArrayList<>(16);

    public HRMulBaseDataMapper(MainEntityType ownerEntityType, List<Object> ownerIds, MulBasedataProp mulBasedataProp) {
        this.ownerEntityType = ownerEntityType;
        this.ownerIds = ownerIds;
        this.mulBasedataProp = mulBasedataProp;
    }

    public void buildMulBaseDataDataMap(MulBasedataProp prop) {
        String entityName = ownerEntityType.getName();
        // Loads only id and the given property, filtered to ids in ownerIds.
        DynamicObject[] owners = BusinessDataServiceHelper.load(entityName, "id," + prop.getName(),
            new QFilter[] {new QFilter("id", "in", ownerIds)});
        for (DynamicObject owner : owners) {
            // Keyed by the loaded primary key, so a queued ownerId must match it by equals; for
            // example, a Long 5 does not match an Integer 5.
            mulBaseDataMap.put(owner.getPkValue(), owner.getDynamicObjectCollection(prop.getName()));
        }
    }

    public void addMulBaseDataRow(MulBasedataProp prop, Object ownerId, DynamicObject row, MulBasedataProp rowProp) {
        // A null prop, or rows for any property other than the constructor's, are ignored.
        if (prop == null || !prop.getName().equals(mulBasedataProp.getName())) {
            return;
        }
        pendingRows.add(new Object[] {row, rowProp, ownerId});
    }

    public void loadAndFillMulBaseDataRows() {
        for (Object[] pending : pendingRows) {
            DynamicObjectCollection values = mulBaseDataMap.get(pending[2]);
            // An owner that was not loaded leaves the row's collection as it was.
            if (values == null) {
                continue;
            }
            DynamicObject row = (DynamicObject)pending[0];
            DynamicObjectCollection target = row.getDynamicObjectCollection(((MulBasedataProp)pending[1]).getName());
            // Cleared first so the row ends up with exactly the owner's values, not old values
            // plus new ones.
            target.clear();
            target.addAll(values);
        }
        // The queue is emptied so a second call does nothing, while the loaded map stays for rows
        // added later.
        pendingRows.clear();
    }
}
