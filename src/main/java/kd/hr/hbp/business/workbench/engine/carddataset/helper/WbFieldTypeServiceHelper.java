/*
 * Loads workbench field type records from the hrobs_wbfieldtype entity and turns each one into a
 * WbFieldType through WbFieldType.dynTransfer. Every lookup reads the same eleven properties. Each
 * single-record lookup matches on number, and four of them also require one role flag to be '1',
 * so a number resolves only when its record is marked for that role. Single lookups throw
 * KDBizException instead of returning null, and queryAllType returns every enabled record. The
 * methods are static and share no state, so they can be called in any order.
 */
package kd.hr.hbp.business.workbench.engine.carddataset.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.WbFieldType;

public class WbFieldTypeServiceHelper {
    
    /**
     * 查找分组
     */
    public static WbFieldType queryDimensionByNumber(String number) throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties = "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        QFilter numberFilter = new QFilter("number", "=", number);
        // Adds the grouptype flag to the number match, so a number that exists only as a
        // statistic, parameter or global filter type is not found here and the method throws.
        QFilter groupFilter = new QFilter("grouptype", "=", '1');
        // Both filters in the array must hold for a record to load.
        DynamicObject wbFieldTypeDyn = BusinessDataServiceHelper.loadSingle(dsName, selectProperties, new QFilter[]{numberFilter, groupFilter});
        if (wbFieldTypeDyn != null) {
            return WbFieldType.dynTransfer(wbFieldTypeDyn);
        }
        // Reached only when no record matched, so callers get either a converted WbFieldType or an
        // exception and never a null.
        throw new KDBizException("Not found WbFieldType-Group with number: " + number);
    }

    /**
     * 查找统计方式
     */
    public static WbFieldType queryStatisticByNumber(String number) throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties = "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        QFilter numberFilter = new QFilter("number", "=", number);
        // Same shape as the group lookup, but the role checked is the statistictype flag.
        QFilter statisticFilter = new QFilter("statistictype", "=", '1');
        DynamicObject wbFieldTypeDyn = BusinessDataServiceHelper.loadSingle(dsName, selectProperties, new QFilter[]{numberFilter, statisticFilter});
        if (wbFieldTypeDyn != null) {
            return WbFieldType.dynTransfer(wbFieldTypeDyn);
        }
        throw new KDBizException("Not found WbFieldType-Statistic with number: " + number);
    }

    /**
     * 查找筛选条件
     */
    public static WbFieldType queryFilterParamByNumber(String number) throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties = "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        QFilter numberFilter = new QFilter("number", "=", number);
        // Only records whose paramtype flag is '1' can match.
        QFilter paramFilter = new QFilter("paramtype", "=", '1');
        DynamicObject wbFieldTypeDyn = BusinessDataServiceHelper.loadSingle(dsName, selectProperties, new QFilter[]{numberFilter, paramFilter});
        if (wbFieldTypeDyn != null) {
            return WbFieldType.dynTransfer(wbFieldTypeDyn);
        }
        throw new KDBizException("Not found WbFieldType-Param with number: " + number);
    }
    
    /**
     * 查找全局筛选条件
     */
    public static WbFieldType queryGlobalFilterByNumber(String number) throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties = "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        QFilter numberFilter = new QFilter("number", "=", number);
        // Only records whose globalfiltertype flag is '1' can match.
        QFilter globalfilterFilter = new QFilter("globalfiltertype", "=", '1');
        DynamicObject wbFieldTypeDyn = BusinessDataServiceHelper.loadSingle(dsName, selectProperties, new QFilter[]{numberFilter, globalfilterFilter});
        if (wbFieldTypeDyn != null) {
            return WbFieldType.dynTransfer(wbFieldTypeDyn);
        }
        throw new KDBizException("Not found WbFieldType-GlobalFilter with number: " + number);
    }

    /**
     * Matches on number alone, whatever role flags the record carries or whether it is enabled,
     * and throws KDBizException when nothing has that number.
     */
    public static WbFieldType queryBaseByNumber(final String number) throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties = "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        DynamicObject wbFieldTypeDyn = BusinessDataServiceHelper.loadSingle(dsName, selectProperties, new QFilter[]{new QFilter("number", "=", number)});
        if (wbFieldTypeDyn != null) {
            return WbFieldType.dynTransfer(wbFieldTypeDyn);
        }
        throw new KDBizException("Not found WbFieldType-GlobalFilter with number: " + number);
    }
    
    /**
     * Returns every record whose enable flag is true, with no number or role filter, and converts
     * each one in the order load returns them.
     */
    public static List<WbFieldType> queryAllType() throws KDBizException {
        String dsName = "hrobs_wbfieldtype";
        String selectProperties =  "id,number,name,globalfiltertype,grouptype,statistictype,paramtype,index,enable" +
                ",status,issyspreset";
        //仅启用的
        DynamicObject[] wbFieldTypeDyn = BusinessDataServiceHelper.load(dsName, selectProperties, new QFilter[]{
                new QFilter("enable", "=", true)});
        // Sized to the loaded array, so an empty array gives an empty list and not an exception.
        List<WbFieldType> wbFieldTypes = new ArrayList<>(wbFieldTypeDyn.length);
        for (DynamicObject fieldType : wbFieldTypeDyn) {
            wbFieldTypes.add(WbFieldType.dynTransfer(fieldType));
        }
        return wbFieldTypes;
    }
    
}
