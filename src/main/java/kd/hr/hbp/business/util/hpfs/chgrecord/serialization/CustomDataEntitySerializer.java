/*
 * Static entry points that turn a data entity into a JSON string, and a JSON string or parsed map
 * back into an entity of a given type. Writing goes from entity to a
 * CustomDataEntitySerializerWriter map and then through SerializationUtils to JSON. Reading goes
 * from string to a fastjson map and then to CustomDataEntitySerializerReader, which rebuilds the
 * entity from the type's properties. A null option is replaced by a fresh default option on both
 * paths.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包序列化工具类。
 *
 */
@SdkPublic(scriptName = "数据包序列化工具类")
public class CustomDataEntitySerializer {

    /**
     * Keys of the map stored under "_entityState_". The writer puts each state field under these
     * names and the reader's setState looks them up by the same constants, so renaming one stops
     * strings written earlier from being read back correctly.
     */
    static final String STATE_PROPERTY_PKSNAPSHOT = "pksnapshots";
    static final String STATE_PROPERTY_ISFROMDB = "isfromdb";
    static final String STATE_PROPERTY_BIZCHANGED = "bizchanged";
    static final String STATE_PROPERTY_DIRTYPROPERTIES = "dirtyprops";
    static final String STATE_PROPERTY_REMOVEDITEMS = "rmitems";
    static final String STATE_PROPERTY_ENTRYINFOS = "entryinfos";
    static final String STATE_PROPERTY_INSTANCEID = "instanceid";

    /**
     * 将实体对象转换为json格式的{@code String}对象。
     *
     * @param dataEntity 实体对象
     * @return
     */
    public static String serializerToString(Object dataEntity) {
        // Behaves like the two-argument overload with a default option, since the no-argument
        // writer constructor builds a new CustomDataEntityOption.
        CustomDataEntitySerializerWriter write =
            new CustomDataEntitySerializerWriter();
        return SerializationUtils.toJsonString(write.serializerToMap(dataEntity));

    }

    /**
     * 将实体对象转换为json格式的{@code String}对象。
     *
     * @param dataEntity 实体对象
     * @param option
     * @return
     */
    public static String serializerToString(Object dataEntity, CustomDataEntityOption option) {
        // A null entity yields a null string, not the JSON text for null.
        if (null == dataEntity) {
            return null;
        }

        if (option == null) {
            option = new CustomDataEntityOption();
        }

        CustomDataEntitySerializerWriter writer =
            option.createSerializerWriter();
        return SerializationUtils.toJsonString(writer.serializerToMap(dataEntity));

    }

    /**
     * 使用默认选项进行反序列化。
     *
     * @param dt
     * @param mapObj
     * @return
     */
    public static Object convertMapToDataEntity(IDataEntityType dt, Map<String, Object> mapObj) {
        // Null or empty input yields null before any instance of dt is created; the three-argument
        // overload repeats the same check.
        if (null == mapObj || mapObj.isEmpty()) {
            return null;
        }
        return convertMapToDataEntity(dt, mapObj, null);
    }

    /**
     * 使用自定义选项进行转换。
     *
     * @param dt
     * @param mapObj
     * @param option
     * @return
     */
    public static Object convertMapToDataEntity(IDataEntityType dt, Map<String, Object> mapObj,
        CustomDataEntityOption option) {
        if (null == mapObj || mapObj.isEmpty()) {
            return null;
        }

        // A fresh reader per call; the reader swaps a null option for the default one.
        CustomDataEntitySerializerReader reader =
            new CustomDataEntitySerializerReader(option);
        return reader.readObject(dt, mapObj);
    }

    /**
     * 使用默认选项进行反序列化，并返回对应的子类类型对象。
     *
     * @param strOrder
     * @param dataEntityType
     * @return
     */
    public static Object deSerializerFromString(String strOrder, IDataEntityType dataEntityType) {
        // fastjson parses the text into a JSONObject, which is a Map and is passed on as the
        // values map.
        return convertMapToDataEntity(dataEntityType, JSON.parseObject(strOrder), null);
    }

    /**
     * 使用自定义选项进行反序列化，并返回对应的子类类型对象。
     *
     * @param strOrder
     * @param dataEntityType
     * @param option
     * @return
     */
    public static Object deSerializerFromString(String strOrder, IDataEntityType dataEntityType,
        CustomDataEntityOption option) {
        // Null or empty text returns null without parsing.
        if (null == strOrder || HRStringUtils.isEmpty(strOrder)) {
            return null;
        }
        return convertMapToDataEntity(dataEntityType, JSON.parseObject(strOrder), option);
    }
}
