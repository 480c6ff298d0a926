/*
 * Sets FORISTATUS on preset rows of base data tables by comparing them with standard data. The
 * standard data is a JSON list stored in T_HBSS_ORIUPCOMPDATA, with one map per table. For each
 * table, the rows from the database and the standard rows are split on commas and paired by their
 * FID column. A row whose columns differ, or whose child-table values differ, is set to '1'; a row
 * that matches is set to '0'. Rows found only in the database are left untouched. The per-table
 * messages are concatenated and returned as the upgrade log.
 */
package kd.hr.hbp.business.service.basedata;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class BaseDataOriStatusUpgradeService {
    /**
     * Classpath folder used only by readJsonFile(String, Class). The default "bdupgrade" can be
     * replaced through the setter.
     */
    private String jsonDataFolder = "bdupgrade";

    /**
     * Throws KDBizException when no row exists for oriUpCompDataPk or its FJSONDATA is empty.
     * Tables are handled in list order, and each one's log is appended in turn.
     */
    public String upgrade(String dbKey, Long oriUpCompDataPk) {
        DBRoute dbRoute = BaseDataOriUpgradeService.getDBRoute(dbKey);
        String jsonStr = readJsonFile(oriUpCompDataPk);
        if (HRStringUtils.isEmpty(jsonStr)) {
            throw new KDBizException("t_hbss_oriupcompdata not exists data : " + oriUpCompDataPk);
        }
        List<Map<String, Object>> upgradeCompDataList = SerializationUtils.fromJsonStringToList(jsonStr, Map.class);
        StringBuilder updateLog;
        updateLog = new StringBuilder();
        for(Map<String, Object> singleTbCompData : upgradeCompDataList) {
           StringBuilder singleUpLog = updateSingleTableOriStatus(dbRoute, singleTbCompData);
           updateLog.append(singleUpLog);
        }
       return updateLog.toString();
    }

    /**
     * Each table map needs TABLE_NAME, TABLE_FIELDS and DATALIST. MULLANG_TABLE_FIELDS and
     * MUL_TABLE_DATA are optional. A missing table, or one with no preset rows, returns a single
     * message and changes nothing.
     */
    private StringBuilder updateSingleTableOriStatus(DBRoute dbRoute, Map<String, Object> singleTbCompData) {
        StringBuilder updateLog;
        updateLog = new StringBuilder();
        String tableName = (String)singleTbCompData.get("TABLE_NAME");
        String fields = (String)singleTbCompData.get("TABLE_FIELDS");
        boolean exitsTable = HRDBUtil.exitsTable(dbRoute, tableName);
        if (!exitsTable) {
            updateLog.append("table ").append(tableName).append(" not exists");
            return updateLog;
        }
        List<String> dbDataList = BaseDataOriUpgradeService.queryDbPresetData(dbRoute, tableName, fields);
        if (dbDataList.isEmpty()) {
            updateLog.append("table ").append(tableName).append(" not exists (fissyspreset = '1' ) data");
            return updateLog;
        }

        //存在多语字段
        String[] fieldArr = fields.split(",");
        String mulFields =(String)singleTbCompData.get("MULLANG_TABLE_FIELDS");
        if (mulFields != null) {
            dbDataList = BaseDataOriUpgradeService.resetMulLangField(dbRoute, mulFields, tableName, fieldArr, dbDataList);
        }

        // The FID position in TABLE_FIELDS keys both the database rows and the standard rows, so
        // both must list their columns in the same order.
        int idIndex = BaseDataOriUpgradeService.getIndex(fieldArr, "FID");
        //key-id,value-数据字段数组
        List<String> compDataList = (List<String>)singleTbCompData.get("DATALIST");
        // Collectors.toMap throws IllegalStateException if two standard rows share one FID.
        Map<String, String[]> jsonDataMap = compDataList.stream().map(data -> data.split(",")).collect(Collectors.toMap(data -> data[idIndex], Function.identity()));
        //一对多场景，多的一端字段值
        Object mulBDTabObj = singleTbCompData.get("MUL_TABLE_DATA");
        Map<String, Map<String, String>> mulBDDataMMPList = null;
        // MUL_TABLE_DATA lists child table names. Each one is queried for the FIDs present in the
        // database, and the result is kept by table name to compare later against the standard map
        // stored under that same name.
        if (mulBDTabObj != null) {
            mulBDDataMMPList = new HashMap<>(16);
            List<String> mulBDTableList = (List)mulBDTabObj;
            Set<String> pkS = (Set)dbDataList.stream().map((data) -> data.split(",")).map((data) -> data[idIndex]).collect(Collectors.toSet());
            for(String mulBDTable : mulBDTableList ) {
                Map<String, String> mulDataMapList = BaseDataOriUpgradeService.queryMulBDTableData(dbRoute, pkS, mulBDTable);
                mulBDDataMMPList.put(mulBDTable, mulDataMapList);
            }
        }
        Set<String> modifiedPks = Sets.newHashSetWithExpectedSize(16);
        Set<String> unModifiedPks = Sets.newHashSetWithExpectedSize(16);
        for (String dbDataStr :dbDataList) {
            String[] dbDataArr = dbDataStr.split(",");
            String dataPkStr = dbDataArr[idIndex];
            String[] jsonDataArr = jsonDataMap.get(dataPkStr);
            if (jsonDataArr == null) {
                //标准数据中不存在该条数据，不处理
                continue;
            }
            boolean dataDiff = false;
            // The comparison is by column position. For example, database "100,A,B" and standard
            // "100,A,C" differ in column 2, so FID 100 goes to modifiedPks and is set to '1'. The
            // child tables are checked only when the main columns match.
            if (!Arrays.equals(dbDataArr, jsonDataArr)) {
                dataDiff = true;
            }else if (mulBDDataMMPList != null) {
                dataDiff = existMulBDDataIsDiff(singleTbCompData, mulBDDataMMPList, dataPkStr);
            }
            if (dataDiff) {
                modifiedPks.add(dataPkStr);
            }else{
                unModifiedPks.add(dataPkStr);
            }
        }
        // Each update runs only when its set is non-empty, which keeps an empty IN () list out of
        // the SQL. The FIDs are joined into the statement as they appear in the data.
        if(modifiedPks.size() > 0){
            String ori1UpdateSql = "UPDATE " + tableName + " SET FORISTATUS = '1' WHERE FID IN (" + String.join(",",modifiedPks) + ")";
            updateLog.append(tableName).append(":[").append(String.join(",",modifiedPks)).append("] foristatus->1").append(";\n");
            DB.update(dbRoute, ori1UpdateSql);
        }
        if(unModifiedPks.size() > 0){
            String ori0UpdateSql = "UPDATE " + tableName + " SET FORISTATUS = '0' WHERE FID IN (" + String.join(",",unModifiedPks) + ")";
            updateLog.append(tableName).append(":[").append(String.join(",",unModifiedPks)).append("] foristatus->0").append(";\n");
            DB.update(dbRoute, ori0UpdateSql);
        }
        return updateLog;

    }

    /**
     * Only child tables that also have a standard entry are checked. Both sides are split on
     * commas and sorted, so the order does not matter but duplicate values do. For example, "2,1"
     * against "1,2" counts as equal. A value present on only one side counts as a difference; when
     * both are absent, the row is not different.
     */
    private boolean existMulBDDataIsDiff(Map<String, Object> singleTbCompData, Map<String, Map<String, String>> mulBDDataMMPList, String dataPkStr) {
        for (Map.Entry<String,Map<String, String>> entry : mulBDDataMMPList.entrySet()) {
            String mulDBTable = entry.getKey();
            Object standardMulBDDataObj = singleTbCompData.get(mulDBTable);
            if (standardMulBDDataObj != null) {
                Map<String, String> standardMulBDDataMap = (Map<String, String>) standardMulBDDataObj;
                String standardMulBDDatas = standardMulBDDataMap.get(dataPkStr);
                String dbMulBDDatas = entry.getValue().get(dataPkStr);
                if (standardMulBDDatas != null && dbMulBDDatas != null) {
                    String[] dbMulDataArr = standardMulBDDatas.split(",");
                    String[] jsonMulDataArr = dbMulBDDatas.split(",");
                    List<String> dbMulDataList = Arrays.stream(dbMulDataArr).sorted().collect(Collectors.toList());
                    List<String> jsonMulDataList = Arrays.stream(jsonMulDataArr).sorted().collect(Collectors.toList());
                    //如果不包含所有数据，则不同
                    if (!jsonMulDataList.equals(dbMulDataList)) {
                        return true;
                    }
                } else if (standardMulBDDatas != null || dbMulBDDatas != null) {
                    //仅标准数据或数据库一方存在，则不同
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 通过FID读取t_hbss_oriupcompdata的标准数据
     * @param oriUpCompDataPk FID
     * @return json file string type
     */
    protected String readJsonFile(Long oriUpCompDataPk) {
        // Always reads from the "hr" route, whatever dbKey the upgrade targets. Only the first
        // matching row is used, and null comes back when none exists.
        String sql = "SELECT FJSONDATA FROM T_HBSS_ORIUPCOMPDATA WHERE FID = ?";
        return (String) HRDBUtil.query(DBRoute.of("hr"), sql, new Object[]{oriUpCompDataPk}, (rs) -> {
            if (rs.next()) {
                return rs.getString("FJSONDATA");
            }else{
                return null;
            }
        });
    }

    /**
     * 根据标准数据文件名从类路径读取标准数据
     * @param jsonFileName jsonFileName
     * @param clazz clazz
     * @return json file string type
     */
    protected String readJsonFile( String jsonFileName, Class clazz) {
        // With the default folder, jsonFileName "abc" resolves to "/bdupgrade/abc.json" relative
        // to clazz. The bytes are copied in 1024-byte chunks and decoded as UTF-8. An IOException
        // is reported as a KDBizException naming the path.
        String fileUrl = "/" + getJsonDataFolder() + "/" + jsonFileName +  ".json";
        try (InputStream inputStream = clazz.getResourceAsStream(fileUrl);
             ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            if (inputStream == null) {
                throw new KDBizException("json file read fail:" + fileUrl);
            }
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                outStream.write(bytes, 0, len);
            }
            inputStream.close();
            return outStream.toString("UTF-8");
        } catch (IOException e) {
            throw new KDBizException("json file read fail:" + fileUrl);
        }
    }

    public String getJsonDataFolder() {
        return this.jsonDataFolder;
    }

    public void setJsonDataFolder(String jsonDataFolder) {
        this.jsonDataFolder = jsonDataFolder;
    }
}
