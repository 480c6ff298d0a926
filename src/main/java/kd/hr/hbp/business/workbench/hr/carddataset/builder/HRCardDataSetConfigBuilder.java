/*
 * Wraps a CardDataSetConfigBuilder so HR data sets can declare dimensions, statistics, filter
 * parameters and extra settings, plus a list of permission (auth) parameters that the wrapped
 * builder does not hold. Every add method forwards to the wrapped builder or appends to the auth
 * list and returns this, so calls chain. Instances must come from init, since only init sets the
 * wrapped builder. build runs the wrapped builder first and then stores the collected auth list in
 * the config's other map under the key auth.
 */
package kd.hr.hbp.business.workbench.hr.carddataset.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.workbench.engine.carddataset.builder.CardDataSetConfigBuilder;
import kd.hr.hbp.business.workbench.engine.carddataset.helper.WbFieldTypeServiceHelper;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetConfig;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.WbFieldType;
import kd.hr.hbp.common.workbench.hr.carddataset.model.HRCardDataSetAuth;
import kd.sdk.annotation.SdkPublic;

/**
 * 工作台数据集生成配置构造器
 *
 */
@SdkPublic(scriptName = "HR数据集配置构建器")
public class HRCardDataSetConfigBuilder {

    private static final Log LOG = LogFactory.getLog(HRCardDataSetConfigBuilder.class);

    /**
     * Set only by init; an instance made with the implicit constructor leaves this null, and every
     * forwarding method would then throw a NullPointerException.
     */
    private CardDataSetConfigBuilder builder;

    /**
     * Collected in call order with no check for repeated keys, so adding the same paramKey twice
     * stores two entries. build stores this very list, not a copy, so later addAuth calls also
     * change the list inside an already built config.
     */
    List<HRCardDataSetAuth> authList = new ArrayList<>();


    /**
     * Creates a fresh wrapped builder for each call, so two builders obtained from init never
     * share dimensions, statistics or auth entries.
     */
    public static HRCardDataSetConfigBuilder init() {
        CardDataSetConfigBuilder builder = CardDataSetConfigBuilder.init();
        HRCardDataSetConfigBuilder cardDataSetConfigBuilder = new HRCardDataSetConfigBuilder();
        cardDataSetConfigBuilder.builder = builder;
        return cardDataSetConfigBuilder;
    }

    /**
     * The typed add methods below forward unchanged to the wrapped builder, which decides the
     * field type for the given key and name.
     */
    public HRCardDataSetConfigBuilder addStringDimension(String groupKey, LocaleString groupName) {
        this.builder.addStringDimension(groupKey, groupName);
        return this;
    }

    public HRCardDataSetConfigBuilder addNumberDimension(String groupKey, LocaleString groupName) {
        this.builder.addNumberDimension(groupKey, groupName);
        return this;
    }

    public HRCardDataSetConfigBuilder addDateDimension(String groupKey, LocaleString groupName) {
        this.builder.addDateDimension(groupKey, groupName);
        return this;
    }

    /**
     * paramBDField names the base data field the dimension refers to and is passed through as
     * given.
     */
    public HRCardDataSetConfigBuilder addBasedataDimension(String groupKey, LocaleString groupName, String paramBDField) {
        this.builder.addBasedataDimension(groupKey, groupName, paramBDField);
        return this;
    }


    /**
     * @param groupKey         维度key
     * @param groupName        维度名称
     * @param fieldTypeNumber  维度类型编码
     * @param paramBDField     维度基础资料字段
     * @return
     */
    public HRCardDataSetConfigBuilder addDimension(String groupKey, LocaleString groupName, String fieldTypeNumber, String paramBDField) {
        // General form of the typed methods: fieldTypeNumber picks the type, and paramBDField is
        // only meaningful for base data types.
        this.builder.addDimension(groupKey, groupName, fieldTypeNumber, paramBDField);
        return this;
    }

    public HRCardDataSetConfigBuilder addStringStatistic(String statisticKey, LocaleString statisticName) {
        this.builder.addStringStatistic(statisticKey, statisticName);
        return this;
    }


    public HRCardDataSetConfigBuilder addNumberStatistic(String statisticKey, LocaleString statisticName) {
        this.builder.addNumberStatistic(statisticKey, statisticName);
        return this;
    }

    /**
     * @param statisticKey         统计key
     * @param statisticName        统计名称
     * @param fieldTypeNumber  统计类型编码
     * @return
     */
    public HRCardDataSetConfigBuilder addStatistic(String statisticKey, LocaleString statisticName, String fieldTypeNumber) {
        // fieldTypeNumber is passed through unchanged, so how an unknown type number is handled is
        // up to the wrapped builder.
        this.builder.addStatistic(statisticKey, statisticName, fieldTypeNumber);
        return this;
    }


    public HRCardDataSetConfigBuilder addStringFilterParam(String paramKey, LocaleString paramName) {
        this.builder.addStringFilterParam(paramKey, paramName);
        return this;
    }

    /**
     * 添加数字查询条件参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addNumberFilterParam(String paramKey, LocaleString paramName) {
        this.builder.addNumberFilterParam(paramKey, paramName);
        return this;
    }

    /**
     * 添加日期查询条件参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addDateFilterParam(String paramKey, LocaleString paramName) {
        this.builder.addDateFilterParam(paramKey, paramName);
        return this;
    }

    /**
     * 添加基础资料查询条件参数
     *
     * @param paramKey
     * @param paramName
     * @param paramBDField
     * @return
     */
    public HRCardDataSetConfigBuilder addBasedataFilterParam(String paramKey, LocaleString paramName, String paramBDField) {
        this.builder.addBasedataFilterParam(paramKey, paramName, paramBDField);
        return this;
    }

    /**
     * 添加组织类型查询条件参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addAdminOrgFilterParam(String paramKey, LocaleString paramName) {
        // Uses the fixed type number adminorg and the fixed base data field haos_adminorghrf7, the
        // same pair addAdminOrgAuth uses, so an org filter and an org permission point at the same
        // field.
        this.builder.addFilterParam(paramKey, paramName, "adminorg", "haos_adminorghrf7");
        return this;
    }

    /**
     * 添加组织类型查询条件参数
     *
     * @param paramKey
     * @param paramName
     * @param includeSub 是否包含下级
     * @return
     */
    public HRCardDataSetConfigBuilder addAdminOrgFilterParam(String paramKey, LocaleString paramName, Boolean includeSub) {
        // Same as the two-argument form but passes includeSub through; a null Boolean is forwarded
        // as null.
        this.builder.addFilterParam(paramKey, paramName, "adminorg", "haos_adminorghrf7", includeSub);
        return this;
    }


    /**
     * 添加查询条件参数
     *
     * @param paramKey         参数key
     * @param paramName        参数名称
     * @param fieldTypeNumber  参数类型编码
     * @param paramBDField     参数基础资料字段
     * @return
     */
    public HRCardDataSetConfigBuilder addFilterParam(String paramKey, LocaleString paramName, String fieldTypeNumber, String paramBDField) {
        this.builder.addFilterParam(paramKey, paramName, fieldTypeNumber, paramBDField);
        return this;
    }
    
    /**
     * 添加其他配置数据，kv格式
     * @param consumer
     */
    public HRCardDataSetConfigBuilder putOther(Consumer<Map<String, Object>> consumer) {
        // The consumer edits the extra key/value data; if it writes the key auth into the map that
        // build later returns, build overwrites that entry with the auth list.
        this.builder.putOther(consumer);
        return this;
    }


    /**
     * 添加字符串权限参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addStringAuth(String paramKey, LocaleString paramName) {
        // Goes through the three-argument addAuth, so the entry has no base data field.
        return addAuth(paramKey, paramName, "string");
    }


    /**
     * 添加日期权限参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addDateAuth(String paramKey, LocaleString paramName) {
        return addAuth(paramKey, paramName, "date");
    }

    /**
     * 添加基础资料权限参数
     *
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addBasedataAuth(String paramKey, LocaleString paramName, String groupBDField) {
        // groupBDField is stored on the auth entry together with the type resolved for basedata.
        return addAuth(paramKey, paramName, "basedata", groupBDField);
    }

    /**
     * 添加组织权限参数
     * @param paramKey
     * @param paramName
     * @return
     */
    public HRCardDataSetConfigBuilder addAdminOrgAuth(String paramKey, LocaleString paramName) {
        return addAuth(paramKey, paramName, "adminorg", "haos_adminorghrf7");
    }


    /**
     * 添加权限参数
     *
     * @param paramKey
     * @param paramName
     * @param fieldTypeNumber 参数类型编码
     * @return
     */
    public HRCardDataSetConfigBuilder addAuth(String paramKey, LocaleString paramName, String fieldTypeNumber) {
        // The type is looked up with the dimension query even for permission parameters, so
        // fieldTypeNumber must be a number that lookup knows, such as string, date, basedata or
        // adminorg as used above.
        WbFieldType type = WbFieldTypeServiceHelper.queryDimensionByNumber(fieldTypeNumber);
        authList.add(new HRCardDataSetAuth(paramKey, paramName, type));
        return this;
    }

    /**
     * 添加权限参数
     * @param paramKey
     * @param paramName
     * @param fieldTypeNumber
     * @param groupBDField
     * @return
     */
    public HRCardDataSetConfigBuilder addAuth(String paramKey, LocaleString paramName, String fieldTypeNumber, String groupBDField) {
        WbFieldType type = WbFieldTypeServiceHelper.queryDimensionByNumber(fieldTypeNumber);
        authList.add(new HRCardDataSetAuth(paramKey, paramName, type, groupBDField));
        return this;
    }


    /**
     * 构建CardDataSetConfig对象
     *
     * @return
     */
    public CardDataSetConfig build() {
        // Order matters: the wrapped config is built first, and only then is auth added to its
        // other map. Calling build twice puts the same list instance into both configs.
        CardDataSetConfig config = this.builder.build();
        config.getOther().put("auth", authList);
        return config;
    }

}
