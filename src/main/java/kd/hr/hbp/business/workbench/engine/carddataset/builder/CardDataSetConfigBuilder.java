/*
 * Assembles a CardDataSetConfig step by step through a fluent API. init creates the builder with
 * empty dimension, statistic and filter-parameter lists and an empty other map. Each add method
 * resolves a field-type number into a WbFieldType through WbFieldTypeServiceHelper and appends a
 * new entry to the matching list, and build hands back the accumulated object. The typed
 * convenience methods only fix the type number (string, number, date, basedata, org) and delegate
 * to the general add methods. init must come first, because the default constructor leaves the
 * config null and every add method dereferences it.
 */
package kd.hr.hbp.business.workbench.engine.carddataset.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.workbench.engine.carddataset.helper.WbFieldTypeServiceHelper;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetConfig;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetDimension;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetFilterParam;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetStatistic;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.WbFieldType;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据集配置构建器
 *
 */
@SdkPublic(scriptName = "数据集配置构建器")
public class CardDataSetConfigBuilder {

    private static final Log LOG = LogFactory.getLog(CardDataSetConfigBuilder.class);

    /**
     * Single mutable config shared by all chained calls. It stays null unless the builder came
     * from init, so a builder made with new throws NullPointerException on the first add or
     * putOther.
     */
    protected CardDataSetConfig cardDataSetConfig;


    public static CardDataSetConfigBuilder init() {
        CardDataSetConfigBuilder cardDataSetConfigBuilder = new CardDataSetConfigBuilder();
        // 初始化方法
        cardDataSetConfigBuilder.cardDataSetConfig = new CardDataSetConfig();

        // The lists and the map are created here so the add and putOther methods can append
        // without null checks; the capacity 10 is only an initial size hint.
        cardDataSetConfigBuilder.cardDataSetConfig.setDimensionList(new ArrayList<>(10));
        cardDataSetConfigBuilder.cardDataSetConfig.setStatisticList(new ArrayList<>(10));
        cardDataSetConfigBuilder.cardDataSetConfig.setFilterParamList(new ArrayList<>(10));
        cardDataSetConfigBuilder.cardDataSetConfig.setOther(new HashMap<>(10));


        return cardDataSetConfigBuilder;
    }

    /**
     * 添加分组维度
     *
     * @param groupKey  分组key
     * @param groupName 分组名称
     */
    public CardDataSetConfigBuilder addStringDimension(String groupKey, LocaleString groupName) {
        return addDimension(groupKey, groupName, "string");
    }

    public CardDataSetConfigBuilder addNumberDimension(String groupKey, LocaleString groupName) {
        return addDimension(groupKey, groupName, "number");
    }

    public CardDataSetConfigBuilder addDateDimension(String groupKey, LocaleString groupName) {
        return addDimension(groupKey, groupName, "date");
    }

    public CardDataSetConfigBuilder addBasedataDimension(String groupKey, LocaleString groupName, String groupBDField) {
        // Basedata dimensions also carry groupBDField, the base-data code, through the
        // four-argument addDimension overload.
        return addDimension(groupKey, groupName, "basedata", groupBDField);
    }


    /**
     * 添加分组维度
     *
     * @param groupKey        分组key
     * @param groupName       分组名称
     * @param fieldTypeNumber 字段类型编码
     */
    public CardDataSetConfigBuilder addDimension(String groupKey, LocaleString groupName, String fieldTypeNumber) throws KDBizException {
        // If the helper throws KDBizException for an unknown number, the exception propagates
        // before the dimension list is touched.
        WbFieldType type = WbFieldTypeServiceHelper.queryDimensionByNumber(fieldTypeNumber);
        // Entries are appended in call order and groupKey is not checked for duplicates, so adding
        // the same key twice yields two dimensions.
        cardDataSetConfig.getDimensionList().add(new CardDataSetDimension(groupKey, groupName, type));
        return this;
    }

    /**
     * 添加分组维度
     *
     * @param groupKey        分组key
     * @param groupName       分组名称
     * @param fieldTypeNumber 字段类型编码
     * @param groupBDField    基础数据字段，基础数据编码
     */
    public CardDataSetConfigBuilder addDimension(String groupKey, LocaleString groupName, String fieldTypeNumber, String groupBDField) throws KDBizException {
        WbFieldType type = WbFieldTypeServiceHelper.queryDimensionByNumber(fieldTypeNumber);
        // Same as the three-argument overload, except that the base-data code is stored on the
        // dimension.
        cardDataSetConfig.getDimensionList().add(new CardDataSetDimension(groupKey, groupName, type, groupBDField));
        return this;
    }


    /**
     * 添加统计项
     *
     * @param statisticKey  统计key
     * @param statisticName 统计名称
     */
    public CardDataSetConfigBuilder addStringStatistic(String statisticKey, LocaleString statisticName) {
        return addStatistic(statisticKey, statisticName, "string");
    }

    public CardDataSetConfigBuilder addNumberStatistic(String statisticKey, LocaleString statisticName) {
        return addStatistic(statisticKey, statisticName, "number");
    }


    public CardDataSetConfigBuilder addStatistic(String statisticKey, LocaleString statisticName, String fieldTypeNumber) {
        // Uses the statistic-type lookup rather than the dimension lookup for the same kind of
        // type number.
        WbFieldType type = WbFieldTypeServiceHelper.queryStatisticByNumber(fieldTypeNumber);
        cardDataSetConfig.getStatisticList().add(new CardDataSetStatistic(statisticKey, statisticName, type));
        return this;
    }

    /**
     * 添加筛选参数
     *
     * @param paramKey  参数key
     * @param paramName 参数名称
     */
    public CardDataSetConfigBuilder addStringFilterParam(String paramKey, LocaleString paramName) {
        return addFilterParam(paramKey, paramName, "string");
    }

    public CardDataSetConfigBuilder addNumberFilterParam(String paramKey, LocaleString paramName) {
        return addFilterParam(paramKey, paramName, "number");
    }

    public CardDataSetConfigBuilder addDateFilterParam(String paramKey, LocaleString paramName) {
        return addFilterParam(paramKey, paramName, "date");
    }

    /**
     * @param paramKey   参数key
     * @param paramName  参数名称
     * @param paramBDField 基础数据字段英文名,基础数据编码
     */
    public CardDataSetConfigBuilder addBasedataFilterParam(String paramKey, LocaleString paramName, String paramBDField) {
        return addFilterParam(paramKey, paramName, "basedata", paramBDField);
    }

    /**
     * 添加组织筛选参数，
     *
     * @param paramKey  参数key
     * @param paramName 参数名称
     */
    public CardDataSetConfigBuilder addOrgFilterParam(String paramKey, LocaleString paramName) {
        // Organization filters are fixed to the org type with bos_org as the base-data code, so
        // callers pass only key and name.
        return addFilterParam(paramKey, paramName, "org", "bos_org");
    }

    /**
     * 添加筛选参数，需要注意的是 不要混淆添加对应的参数
     *
     * @param paramKey  参数key
     * @param paramName 参数名称
     * @see WbFieldTypeServiceHelper 可以根据这个方法查询参数
     */
    public CardDataSetConfigBuilder addFilterParam(String paramKey, LocaleString paramName, String fieldTypeNumber) {
        // Without a base-data code the parameter is built by the three-argument
        // CardDataSetFilterParam constructor; basedata and org types go through the four- or
        // five-argument overloads instead.
        WbFieldType type = WbFieldTypeServiceHelper.queryFilterParamByNumber(fieldTypeNumber);
        cardDataSetConfig.getFilterParamList().add(new CardDataSetFilterParam(paramKey, paramName, type));
        return this;
    }


    /**
     * 添加筛选参数，需要注意的是 不要混淆添加对应的参数
     *
     * @param paramKey        参数key
     * @param paramName       参数名称
     * @param fieldTypeNumber 字段类型编码
     * @param includeSub      组织是否包含下级
     */
    public CardDataSetConfigBuilder addFilterParam(String paramKey, LocaleString paramName,
                                                   String fieldTypeNumber, String paramBDField, Boolean includeSub) {
        WbFieldType type = WbFieldTypeServiceHelper.queryFilterParamByNumber(fieldTypeNumber);
        // Each call gets its own map, so the containSub flag is stored on this parameter and not
        // in the config-wide other map.
        Map<String, Object> other = new HashMap<>(16);
        // includeSub is unboxed here, so a null Boolean throws NullPointerException; true stores
        // containSub as "1" and false stores it as "0".
        if (includeSub) {
            other.put("containSub", "1");
        } else {
            other.put("containSub", "0");
        }
        CardDataSetFilterParam filterParam = new CardDataSetFilterParam(paramKey, paramName, type, paramBDField);
        // Attaches the map holding containSub to this filter parameter only.
        filterParam.setOther(other);
        cardDataSetConfig.getFilterParamList().add(filterParam);
        return this;
    }

    public CardDataSetConfigBuilder addFilterParam(String paramKey, LocaleString paramName, String fieldTypeNumber, String paramBDField) {
        WbFieldType type = WbFieldTypeServiceHelper.queryFilterParamByNumber(fieldTypeNumber);
        cardDataSetConfig.getFilterParamList().add(new CardDataSetFilterParam(paramKey, paramName, type, paramBDField));
        return this;
    }

    public CardDataSetConfigBuilder putOther(Consumer<Map<String, Object>> consumer) {
        // The consumer receives the live other map created in init, so its puts land directly in
        // the config; a consumer run after build still changes the object that was already
        // returned.
        consumer.accept(cardDataSetConfig.getOther());
        return this;
    }

    /**
     * 构建
     */
    public CardDataSetConfig build() {
        // Returns the same instance the builder keeps, not a copy, so later add calls on this
        // builder also change a config that was already returned.
        return cardDataSetConfig;
    }


}
