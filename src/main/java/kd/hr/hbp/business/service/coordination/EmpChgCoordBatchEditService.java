/*
 * Loads the records of the named entity whose ids are in selectIds, then overwrites each record's
 * requested fields with values from the entry row that has the same id. Fields listed in
 * defaultQueryFields keep their loaded values. The loaded, modified array is returned.
 */
package kd.hr.hbp.business.service.coordination;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpChgCoordBatchEditService {

    public static DynamicObject[] getOperateData(List<Long> selectIds, String entityNum, DynamicObjectCollection entryEntity, List<String> queryFields, List<String> defaultQueryFields){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        DynamicObject[] dataCol = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", selectIds)});
        // Entry rows are indexed by id; two rows with the same id make toMap throw
        // IllegalStateException.
        Map<Long,DynamicObject> entryDataMap = entryEntity.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (DynamicObject data : dataCol) {
            // Every loaded id needs a matching entry row, otherwise entryData is null when a field
            // is copied.
            DynamicObject entryData = entryDataMap.get(data.getLong("id"));
            for (String queryField : queryFields) {
                if(!defaultQueryFields.contains(queryField)){
                    data.set(queryField,entryData.get(queryField));
                }
            }
        }
        return dataCol;
    }
}
