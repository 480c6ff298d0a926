/*
 * Writes data-fix metadata directly into platform tables with SQL. Form operations go to
 * T_META_ENTITY on the sys.meta route and are mirrored into the distributed metadata cache. The
 * import template is written as a main row, per-locale name rows and field rows in the
 * T_BAS_IMPORTTEMPLATE tables on the sys route. addDfImportTemplate must run its three inserts in
 * order, because the id generated for the main row keys the other two.
 */
package kd.hr.hbp.business.util.hdtc.hrbm.datafix;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.common.enums.hdtc.hrbm.datafix.DataFixFormOpEnum;
import kd.hr.hbp.common.util.HRDBUtil;

public class DataFixFormPageDealUtil {

    /**
     * Appended to the form id to make the import template number, so each form has one fixed
     * template number.
     */
    private static final String TEMPLATE_SUFFIX = "_df_IMPT_S";

    /**
     *  为单据添加数据订正相关的操作
     * @param formId 单据ID
     */
    @SuppressWarnings("all")
    public static void checkAndAddDfOp(String formId) {
        DataFixFormOpEnum[] dataFixOpArr = DataFixFormOpEnum.values();
        // Each operation is checked before it is inserted, so running this again adds only the
        // operations the form still lacks.
        Arrays.stream(dataFixOpArr).forEach(dataFixOp -> {
            // 检查是否已存在
            boolean existOp = checkDfOpSingle(formId,dataFixOp.getOpKey()); 
            if(existOp){
                return;
            }
            addDfOpSingle(formId, dataFixOp);
        });

    }

    /**
     *  为模板添加数据订正导入模板数据
     * @param formId 单据ID
     */
    public static void addDfImportTemplate(String formId,LocaleString templateName,List<DfImportTemplateField> fieldList) {
        //初始化主表数据-拼装SQL数据
        long fId = insertTemplateMainData(formId,templateName);
        //初始化主表_L数据-拼装SQL语句
        insertTemplateMainLangData(fId,templateName);
        //初始化表体数据-拼装SQL语句
        insertTemplateEntryData(fId,fieldList);

    }

    /**
     * Operation rows are identified by form number, operation key and type code 13, the same
     * triple used by the insert, delete and cache calls below. The values from the result rows are
     * summed, and any value above zero means the operation exists.
     */
    public static boolean checkDfOpSingle(String formId, String opKey) {
        String querySql = "SELECT COUNT(1) FROM T_META_ENTITY WHERE FNUMBER = ? AND FKEY = ? AND FTYPE = ?";
        Object[] params = new Object[]{formId, opKey,13};
        Integer count = HRDBUtil.query(DBRoute.of("sys.meta"), querySql, params, rs -> {
            int rsRowCount = 0;
            while (rs.next()) {
                rsRowCount += rs.getLong(1);
            }
            return rsRowCount;
        });
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * The row and its distributed cache entry are removed together, so that readers do not keep
     * getting the cached operation after the table row is gone.
     */
    public static void deleteDfOpInfoSingle(String formId, String opKey) {
        String deleteSql = "DELETE FROM T_META_ENTITY WHERE FNUMBER = ? AND FKEY = ? AND FTYPE = ?";
        Object[] params = new Object[]{formId, opKey,13};
        HRDBUtil.execute(DBRoute.of("sys.meta"), deleteSql,params);

        MetaCacheUtils.removeDistributeCache(formId, opKey, 13);
    }

    /**
     * Builds one row with FTIMESTAMP 0, FID set to the form's entity metadata id looked up by
     * number, and FDATA set to the JSON from getDataStr. It then puts the same JSON into the
     * distributed cache so the operation can be read from there without a reload.
     */
    private static void addDfOpSingle(String formId, DataFixFormOpEnum dataFixFormOpEnum) {
        List<Object[]> insertDataList = new ArrayList<>(16);
        Object[] opData = new Object[6];
        opData[0] = formId;
        opData[1] = dataFixFormOpEnum.getOpKey();
        opData[2] = 13;
        opData[3] = 0;
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        opData[4] = id;
        String dataStr = getDataStr(dataFixFormOpEnum);
        opData[5] = dataStr;
        insertDataList.add(opData);

        String insertSql = "INSERT INTO T_META_ENTITY(FNUMBER, FKEY, FTYPE, FTIMESTAMP, FID, FDATA) VALUES (?,?,?,?,?,?)";
        HRDBUtil.executeBatch(DBRoute.of("sys.meta"), insertSql,insertDataList);

        MetaCacheUtils.putDistributeCache(formId, dataFixFormOpEnum.getOpKey(), 13, dataStr);
    }

    /**
     * Same insert and cache write as addDfOpSingle, but the caller supplies the key and JSON. It
     * does no existence check; checkAndAddDfOp shows the pattern of calling checkDfOpSingle first.
     */
    public static void addDfOpInfoSingle(String formId, String opKey, String dataStr) {
        List<Object[]> insertDataList = new ArrayList<>(16);
        Object[] opData = new Object[6];
        opData[0] = formId;
        opData[1] = opKey;
        opData[2] = 13;
        opData[3] = 0;
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        opData[4] = id;
        opData[5] = dataStr;
        insertDataList.add(opData);

        String insertSql = "INSERT INTO T_META_ENTITY(FNUMBER, FKEY, FTYPE, FTIMESTAMP, FID, FDATA) VALUES (?,?,?,?,?,?)";
        HRDBUtil.executeBatch(DBRoute.of("sys.meta"),insertSql,insertDataList);

        MetaCacheUtils.putDistributeCache(formId, opKey, 13, dataStr);
    }

    private static String getDataStr(DataFixFormOpEnum dataFixFormOpEnum) {
        // Builds the operation descriptor JSON. The empty Arrays[] values serialize as [], which
        // gives empty plugins, refreshFields and validations lists.
        JSONObject opDataJson = new JSONObject();
        opDataJson.put("type", dataFixFormOpEnum.getOpType());
        opDataJson.put("key", dataFixFormOpEnum.getOpKey());
        opDataJson.put("name", dataFixFormOpEnum.getName());
        opDataJson.put("opMessageEnable", false);
        opDataJson.put("saveAndSubmit", false);
        opDataJson.put("confirmMsg", new LocaleString());
        opDataJson.put("plugins", new Arrays[]{});
        // parameter
        JSONObject parameter = new JSONObject();        
        // Every operation except BATCH_DF gets cannodata true and a null afterOperation. BATCH_DF
        // therefore ends up with an empty parameter object.
        if(!dataFixFormOpEnum.getOpKey().equals(DataFixFormOpEnum.BATCH_DF.getOpKey())) {
            parameter.put("afterOperation",null);
            parameter.put("cannodata",true);
        } 
        // Only IMPORT_DATA_DF gets a parameter plugin list, and that list holds the single import
        // plugin class entry.
        if(dataFixFormOpEnum.getOpKey().equals(DataFixFormOpEnum.IMPORT_DATA_DF.getOpKey())) {
            List<JSONObject> pluginList = new ArrayList<>(10);
            JSONObject plugin = new JSONObject();
            plugin.put("FPK","");
            plugin.put("Description",dataFixFormOpEnum.getName());
            plugin.put("Type",0);
            plugin.put("RowKey", 1);
            // 导入插件
            plugin.put("ClassName","kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.DataFixBatchImportCommonPlugin");
            plugin.put("DisplayName","");
            plugin.put("Enabled",true);
            plugin.put("BizAppId","");
            plugin.put("Inherit",false);
            plugin.put("Type",0);
            pluginList.add(plugin);
            parameter.put("plugins",pluginList);
            
        }
        opDataJson.put("parameter",parameter);

        opDataJson.put("refreshFields", new Arrays[]{});
        opDataJson.put("logEnable", true);
        opDataJson.put("validations", new Arrays[]{});
        opDataJson.put("successMsg", new LocaleString());
        return opDataJson.toJSONString();
    }

    // 主表方法    
    private static long insertTemplateMainData(String formId, LocaleString templateName) {
        // 导入模板编码根据数据订正模板的规则生成
        String templateCode = formId + TEMPLATE_SUFFIX;
        
        // 先简单删除
        String deleteSql = "DELETE FROM T_BAS_IMPORTTEMPLATE WHERE FNUMBER = ?";
        // Any earlier template with the same number is deleted first, together with its locale and
        // entry rows (keyed by its old id), so each run inserts a fresh row under a new id.
        String childWhere = " WHERE FID IN (SELECT FID FROM T_BAS_IMPORTTEMPLATE WHERE FNUMBER = ?)";
        HRDBUtil.execute(DBRoute.of("sys"), "DELETE FROM T_BAS_IMPORTTEMPLATE_L" + childWhere, new Object[] {templateCode});
        HRDBUtil.execute(DBRoute.of("sys"), "DELETE FROM T_BAS_IMPORTTEMPLATEENTRY" + childWhere, new Object[] {templateCode});
        HRDBUtil.execute(DBRoute.of("sys"), deleteSql,new Object[] {templateCode});
        
        // One timestamp is shared so that the creation and modification times are identical.
        Date date = new Date();
        // A TreeMap keeps the column names sorted, and keySet and values iterate in that same
        // order, so the column list and the parameter array always line up.
        TreeMap<String,Object> importTemplateInsertParamMap = new TreeMap<>();
        // The new id is used both as FID and as FMASTERID, and it is returned so the locale and
        // entry rows can reference it.
        long fId = ID.genLongId();
        importTemplateInsertParamMap.put("FID", fId);
        importTemplateInsertParamMap.put("FMASTERID", fId);
        importTemplateInsertParamMap.put("FNUMBER", templateCode); 
        importTemplateInsertParamMap.put("FNAME", templateName.getLocaleValue());
        importTemplateInsertParamMap.put("FSTATUS", "C");
        importTemplateInsertParamMap.put("FENABLE", "1");
        importTemplateInsertParamMap.put("FENABLESETNULL", "1");
        importTemplateInsertParamMap.put("FENABLEIMPORT", "1");
        // 固定不变
        importTemplateInsertParamMap.put("FEXCHANGENAMEANDMARK", "0");
        importTemplateInsertParamMap.put("FTEMPLATETYPE", "IMPT");
        importTemplateInsertParamMap.put("FHIDEFIELDROW", "0");
        importTemplateInsertParamMap.put("FAPPLYSCOPE", "0");
        // 备注 需有内容
        importTemplateInsertParamMap.put("FCOMMENT", " ");
        importTemplateInsertParamMap.put("FBIZOBJECT", formId);
        importTemplateInsertParamMap.put("FCREATETIME", date);
        // 创建人
        importTemplateInsertParamMap.put("FCREATORID", 1);
        importTemplateInsertParamMap.put("FMODIFYTIME", date);
        importTemplateInsertParamMap.put("FMODIFIERID", 1);


        StringBuilder insertSqlSb = new StringBuilder();
        insertSqlSb.append("INSERT INTO T_BAS_IMPORTTEMPLATE(");
        String fieldStr = Joiner.on(",").join(importTemplateInsertParamMap.keySet());
        insertSqlSb.append(fieldStr);
        // values
        insertSqlSb.append(") VALUES(");
        // One "?" per column: the 18 keys above give 18 placeholders.
        List<String> coinList = importTemplateInsertParamMap.keySet().stream().map(data -> "?").collect(Collectors.toList());
        String coinStr = Joiner.on(",").join(coinList);
        insertSqlSb.append(coinStr);
        insertSqlSb.append(")");

        HRDBUtil.execute(DBRoute.of("sys"), insertSqlSb.toString(),importTemplateInsertParamMap.values().toArray());
        
        return fId;
    }
    // 主表_L方法
    private static void insertTemplateMainLangData(long fId, LocaleString templateName) {
        // One generated id per locale entry. The array size equals the number of entries, so the
        // index below never goes past the end; for example, two locales use ids[0] and ids[1].
        String[] localeIdArr = ID.genStringIds(templateName.size());
        String deleteSql = "DELETE FROM T_BAS_IMPORTTEMPLATE_L WHERE FID = ?";
        HRDBUtil.execute(DBRoute.of("sys"), deleteSql,new Object[] {fId});
        
        List<Object[]> paramList = new ArrayList<>(16);
        // An AtomicInteger is used as the counter because a lambda cannot assign to a local int.
        AtomicInteger index = new AtomicInteger();
        templateName.entrySet().stream().forEach(data -> {
            Object[] paramArr = new Object[5];
            paramArr[0] = fId;
            paramArr[1] = localeIdArr[index.getAndIncrement()];
            paramArr[2] = data.getKey();
            paramArr[3] = data.getValue();
            paramArr[4] = " ";
            paramList.add(paramArr);
        });
        String localeInsertSql = "INSERT INTO T_BAS_IMPORTTEMPLATE_L(FID,FPKID,FLOCALEID,FNAME,FCOMMENT) VALUES (?,?,?,?,?)";
        HRDBUtil.executeBatch(DBRoute.of("sys"), localeInsertSql,paramList);
    }
    
    private static void insertTemplateEntryData(long fId, List<DfImportTemplateField> fieldList) {

        String deleteSql = "DELETE FROM T_BAS_IMPORTTEMPLATEENTRY WHERE FID = ?";
        HRDBUtil.execute(DBRoute.of("sys"), deleteSql,new Object[] {fId});
        
        List<Object[]> paramList = new ArrayList<>(16);
        AtomicInteger index = new AtomicInteger();
        fieldList.stream().forEach(field -> {
            Object[] paramArr = new Object[12];
            paramArr[0] = fId;
            paramArr[1] = field.getfEntryId();
            // incrementAndGet makes FSEQ start at 1 and follow list order, so three fields get 1,
            // 2 and 3.
            paramArr[2] = index.incrementAndGet();
            paramArr[3] = field.getfFieldKey();
            paramArr[4] = field.getfIsImport();
            paramArr[5] = field.getfMustInput();
            // Null or empty import and export props are stored as a single space instead of being
            // left empty.
            paramArr[6] = StringUtils.isEmpty(field.getfImportProp()) ? " " : field.getfImportProp();
            paramArr[7] = StringUtils.isEmpty(field.getfExportProp()) ? " " : field.getfExportProp();
            paramArr[8] = field.getfIsField();
            paramArr[9] = field.getfParentEntryId();
            // Column width is always 0 and the description is always a single space.
            paramArr[10] = 0l;
            paramArr[11] = " ";
            paramList.add(paramArr);
        });
        
        String entryInsertSql = "INSERT INTO T_BAS_IMPORTTEMPLATEENTRY(FID,FENTRYID,FSEQ,FFIELDKEY,FISIMPORT,FMUSTINPUT,FIMPORTPROP,FEXPORTPROP,FISFIELD,FPARENTENTRYID,FCOLWIDTH,FDESCRIPTION) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        HRDBUtil.executeBatch(DBRoute.of("sys"), entryInsertSql,paramList);
    }


    /**
     * Value holder for one import template entry row; each field maps to the column named in its
     * doc comment. The long fields default to 0 when unset, while unset String fields are inserted
     * as null, except the import and export props, which become a space.
     */
    public static class DfImportTemplateField {
        /**
         * FENTRYID
         */
        private long fEntryId;
        /**
         * FFIELDKEY
         */
        private String fFieldKey;

        /**
         * FISFIELD
         */
        private String fIsField;
        /**
         * FISIMPORT
         */
        private String fIsImport;
        /**
         * FMUSTINPUT
         */
        private String fMustInput;
        /**
         * FIMPORTPROP
         */
        private String fImportProp;
        /**
         * FEXPORTPROP
         */
        private String fExportProp;

        /**
         * FPARENTENTRYID
         */
        private long fParentEntryId;

        public long getfEntryId() {
            return fEntryId;
        }

        public void setfEntryId(long fEntryId) {
            this.fEntryId = fEntryId;
        }

        public String getfFieldKey() {
            return fFieldKey;
        }

        public void setfFieldKey(String fFieldKey) {
            this.fFieldKey = fFieldKey;
        }

        public String getfIsField() {
            return fIsField;
        }

        public void setfIsField(String fIsField) {
            this.fIsField = fIsField;
        }

        public String getfIsImport() {
            return fIsImport;
        }

        public void setfIsImport(String fIsImport) {
            this.fIsImport = fIsImport;
        }

        public String getfMustInput() {
            return fMustInput;
        }

        public void setfMustInput(String fMustInput) {
            this.fMustInput = fMustInput;
        }

        public String getfImportProp() {
            return fImportProp;
        }

        public void setfImportProp(String fImportProp) {
            this.fImportProp = fImportProp;
        }

        public String getfExportProp() {
            return fExportProp;
        }

        public void setfExportProp(String fExportProp) {
            this.fExportProp = fExportProp;
        }

        public long getfParentEntryId() {
            return fParentEntryId;
        }

        public void setfParentEntryId(long fParentEntryId) {
            this.fParentEntryId = fParentEntryId;
        }
    }


}
