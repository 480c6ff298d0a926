/*
 * Reads a table's system-preset rows through a database route and flattens each row into one
 * comma-joined string of its column values, in select order, so they can be compared with the
 * standard data. resetMulLangField then overwrites the multilingual columns in those strings with
 * the zh_CN values from the table's _L table, matched on FID. queryMulBDTableData gathers the
 * child-table values for a set of FIDs. resetMulLangField finds columns by their position in
 * fieldArr, so fieldArr must list the fields in the order the rows were selected.
 */
package kd.hr.hbp.business.service.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 基础资料预置数据升级：按库路由读取预置数据行、多语字段值与一对多子表值，供预置状态升级比对。
 * 每行数据按字段顺序以逗号拼接，与标准数据的格式一致。
 */
public class BaseDataOriUpgradeService {

    /**
     * 多语表中作为比对基准的语言
     */
    private static final String BASE_LOCALE = "zh_CN";

    /**
     * 根据库标识获取路由
     *
     * @param dbKey 库标识
     * @return 路由
     */
    public static DBRoute getDBRoute(String dbKey) {
        return DBRoute.of(dbKey);
    }

    /**
     * 查询表中的预置数据（fissyspreset = '1'）
     *
     * @param dbRoute 路由
     * @param tableName 表名
     * @param fields 逗号分隔的字段
     * @return 每行按字段顺序逗号拼接的值
     */
    public static List<String> queryDbPresetData(DBRoute dbRoute, String tableName, String fields) {
        // The preset flag is bound as the string "1". The field list and table name are put into
        // the SQL text as given, so they must be valid column and table names.
        String sql = "SELECT " + fields + " FROM " + tableName + " WHERE FISSYSPRESET = ?";
        return HRDBUtil.query(dbRoute, sql, new Object[]{"1"}, rs -> {
            List<String> rows = new ArrayList<>(16);
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> values = new ArrayList<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    String value = rs.getString(i);
                    // A null column becomes an empty string, so a row with values 10, null and A
                    // becomes "10,,A".
                    values.add(value == null ? "" : value);
                }
                rows.add(String.join(",", values));
            }
            return rows;
        });
    }

    /**
     * 用多语表（表名_L）中基准语言的值替换数据行中的多语字段
     *
     * @param dbRoute 路由
     * @param mulFields 逗号分隔的多语字段
     * @param tableName 主表名
     * @param fieldArr 数据行的字段
     * @param dbDataList 数据行
     * @return 替换后的数据行
     */
    public static List<String> resetMulLangField(DBRoute dbRoute, String mulFields, String tableName, String[] fieldArr,
            List<String> dbDataList) {
        int idIndex = getIndex(fieldArr, "FID");
        String[] mulFieldArr = mulFields.split(",");
        String sql = "SELECT FID," + mulFields + " FROM " + tableName + "_L WHERE FLOCALEID = ?";
        Map<String, String[]> langValues = HRDBUtil.query(dbRoute, sql, new Object[]{BASE_LOCALE}, rs -> {
            Map<String, String[]> values = new HashMap<>(16);
            while (rs.next()) {
                String[] row = new String[mulFieldArr.length];
                for (int i = 0; i < mulFieldArr.length; i++) {
                    // Column 1 of each _L row is FID and the later columns follow mulFields in
                    // order, which is why value i is read at index i + 2.
                    String value = rs.getString(i + 2);
                    row[i] = value == null ? "" : value;
                }
                // If the _L table has several zh_CN rows for one FID, the last one read wins.
                values.put(rs.getString(1), row);
            }
            return values;
        });
        List<String> result = new ArrayList<>(dbDataList.size());
        for (String dbData : dbDataList) {
            // The -1 limit keeps trailing empty values, so "10,,A," splits into four entries and
            // every field in fieldArr keeps its slot. Without it trailing blanks would be dropped
            // and later indexes could fall outside the array.
            String[] dataArr = dbData.split(",", -1);
            String[] langRow = langValues.get(dataArr[idIndex]);
            // Rows whose FID has no zh_CN row are kept unchanged.
            if (langRow != null) {
                for (int i = 0; i < mulFieldArr.length; i++) {
                    int index = getIndex(fieldArr, mulFieldArr[i]);
                    // Multilingual fields that do not appear in fieldArr are skipped.
                    if (index >= 0) {
                        dataArr[index] = langRow[i];
                    }
                }
            }
            result.add(String.join(",", dataArr));
        }
        return result;
    }

    /**
     * 字段在字段数组中的位置（忽略大小写与空白），不存在返回 -1
     */
    public static int getIndex(String[] fieldArr, String field) {
        for (int i = 0; i < fieldArr.length; i++) {
            // The comparison trims the fieldArr entry and ignores case, so " fnumber" matches
            // "FNUMBER"; the first match wins.
            if (fieldArr[i].trim().equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 查询一对多子表（FID, FBASEDATAID）中各主表数据对应的值
     *
     * @param dbRoute 路由
     * @param pkS 主表 FID
     * @param mulBDTable 子表名
     * @return key-主表 FID，value-逗号拼接的子表值
     */
    public static Map<String, String> queryMulBDTableData(DBRoute dbRoute, Set<String> pkS, String mulBDTable) {
        // An empty key set returns an empty map without querying, which also avoids an IN clause
        // with no placeholders.
        if (pkS.isEmpty()) {
            return new HashMap<>(0);
        }
        List<String> pkList = new ArrayList<>(pkS);
        // There is one placeholder per FID, so three keys give "?,?,?".
        String marks = String.join(",", Collections.nCopies(pkList.size(), "?"));
        String sql = "SELECT FID, FBASEDATAID FROM " + mulBDTable + " WHERE FID IN (" + marks + ")";
        Map<String, List<String>> values = HRDBUtil.query(dbRoute, sql, pkList.toArray(), rs -> {
            Map<String, List<String>> rows = new LinkedHashMap<>(16);
            while (rs.next()) {
                // Child values are grouped by FID in the order the rows come back.
                rows.computeIfAbsent(rs.getString(1), key -> new ArrayList<>(4)).add(rs.getString(2));
            }
            return rows;
        });
        // Each FID's values are joined with commas, e.g. FID 5 with base data 7 and 9 gives 5 ->
        // "7,9". FIDs with no child rows are absent from the result.
        return values.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(",", entry.getValue())));
    }
}
