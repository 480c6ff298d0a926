/*
 * Stand-in for the hrpi app's IHRPIDevParamConfigService: developer parameters are rows of
 * hrpi_devparamconfig (number, value) in the store.
 */
package kd.bos.example.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRPIDevParamConfigService {
    /** Number of the parameter holding the change-record privacy blacklist JSON. */
    public static final String CHG_RECORD_FIELD_BLACKLIST = "chgrecord_field_blacklist";

    public String queryChgRecordFieldBlackList() {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("hrpi_devparamconfig", "number,value",
                new QFilter[]{new QFilter("number", "=", CHG_RECORD_FIELD_BLACKLIST)});
        return param == null ? null : param.getString("value");
    }
}
