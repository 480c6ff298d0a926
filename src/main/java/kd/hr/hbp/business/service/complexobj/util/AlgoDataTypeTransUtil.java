/*
 * Converts between the project's DataTypeEnum, lowercase type-name strings, JDBC type codes and
 * runtime Java values on one side, and kd.bos.algo DataType on the other. Three static lookup maps
 * are filled once in the static block, and every method reads them without changing them.
 * getDataTypeByInstance first turns a value into an enum key and then resolves that key through
 * the string map. getOrDefaultDataTypeEnum reverses the enum map with a scan.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.hr.hbp.business.service.complexobj.datatype.LongArrayType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * kd.bos.algo.DataType与DataTypeEnum的相互转换
 */
public class AlgoDataTypeTransUtil {
    /**
     * All seven values are distinct DataType objects, so the reverse scan in
     * getOrDefaultDataTypeEnum can match at most one key.
     */
    private static final Map<DataTypeEnum, DataType> baseDataTypeMap = new HashMap<>(16);
    private static final Map<String, DataType> stringBaseDataTypeMap;
    private static final Map<Integer, DataType> dbTypeDataTypeMap;

    static {
        baseDataTypeMap.put(DataTypeEnum.INTEGER, DataType.IntegerType);
        baseDataTypeMap.put(DataTypeEnum.STRING, DataType.StringType);
        baseDataTypeMap.put(DataTypeEnum.LONG, DataType.LongType);
        baseDataTypeMap.put(DataTypeEnum.BOOLEAN, DataType.BooleanType);
        baseDataTypeMap.put(DataTypeEnum.BIGDECIMAL, DataType.BigDecimalType);
        baseDataTypeMap.put(DataTypeEnum.DATETIME, DataType.TimestampType);
        baseDataTypeMap.put(DataTypeEnum.LONG_ARRAY, LongArrayType.getInstance());

        // Lookups are exact HashMap matches, so "Integer" or "LONG" return null; only these seven
        // lowercase names resolve.
        stringBaseDataTypeMap = new HashMap<>(16);
        stringBaseDataTypeMap.put("integer", DataType.IntegerType);
        stringBaseDataTypeMap.put("string", DataType.StringType);
        stringBaseDataTypeMap.put("long", DataType.LongType);
        stringBaseDataTypeMap.put("boolean", DataType.BooleanType);
        stringBaseDataTypeMap.put("bigdecimal", DataType.BigDecimalType);
        stringBaseDataTypeMap.put("datetime", DataType.TimestampType);
        stringBaseDataTypeMap.put("longarray", LongArrayType.getInstance());

        // JDBC codes checked before DataType.fromSqlType. Both NCLOB and BLOB map to StringType
        // here, and SMALLINT widens to IntegerType.
        dbTypeDataTypeMap = new HashMap<>(16);
        dbTypeDataTypeMap.put(Types.SMALLINT, DataType.IntegerType);
        dbTypeDataTypeMap.put(Types.INTEGER, DataType.IntegerType);
        dbTypeDataTypeMap.put(Types.BIGINT, DataType.LongType);
        dbTypeDataTypeMap.put(Types.CHAR, DataType.StringType);
        dbTypeDataTypeMap.put(Types.NCHAR, DataType.StringType);
        dbTypeDataTypeMap.put(Types.VARCHAR, DataType.StringType);
        dbTypeDataTypeMap.put(Types.NVARCHAR, DataType.StringType);
        dbTypeDataTypeMap.put(Types.NCLOB, DataType.StringType);
        dbTypeDataTypeMap.put(Types.BLOB, DataType.StringType);
        dbTypeDataTypeMap.put(Types.DECIMAL, DataType.BigDecimalType);
        dbTypeDataTypeMap.put(Types.TIMESTAMP, DataType.TimestampType);
        dbTypeDataTypeMap.put(Types.DOUBLE, DataType.DoubleType);

    }

    /**
     * Returns null for any enum constant not put in the static block.
     */
    public static DataType getDataType(DataTypeEnum dataTypeEnum) {
        return baseDataTypeMap.get(dataTypeEnum);
    }

    public static DataType getDataType(String dataType) {
        return stringBaseDataTypeMap.get(dataType);
    }

    /**
     * Example: getDataTypeByDbType(Types.DOUBLE) gives DoubleType, which is not a value in the
     * enum map, so this returns STRING.
     */
    public static DataTypeEnum getDataTypeEnum(DataType dataType) {
        return getOrDefaultDataTypeEnum(dataType, DataTypeEnum.STRING);
    }

    public static DataType getDataTypeByDbType(int dbType) {
        // 优先使用自定义映射，未配置时按SQL类型转换
        DataType dataType = dbTypeDataTypeMap.get(dbType);
        if (dataType == null) {
            // Used only for codes absent from the custom map.
            dataType = DataType.fromSqlType(dbType);
        }
        return dataType;
    }

    public static DataTypeEnum getOrDefaultDataTypeEnum(DataType dataType, DataTypeEnum defaultDataTypeEnum) {
        // A linear scan over seven entries. A null dataType never equals a stored value, so the
        // default is returned for it.
        for (Map.Entry<DataTypeEnum, DataType> entry : baseDataTypeMap.entrySet()) {
            if (entry.getValue().equals(dataType)) {
                return entry.getKey();
            }
        }
        return defaultDataTypeEnum;
    }

    public static DataType getDataTypeByInstance(Object instance) {
        // Values of any other type, such as Short or null, keep this initial key. None
        // of the seven string-map keys matches it, so the method returns null.
        String dataType = "";
        // Checked first, so Date subclasses such as java.sql.Timestamp resolve as DATETIME.
        if (instance instanceof Date) {
            dataType = DataTypeEnum.DATETIME.getDataTypeKey();
        } else if (instance instanceof CharSequence) {
            dataType = DataTypeEnum.STRING.getDataTypeKey();
        } else if (instance instanceof Boolean) {
            dataType = DataTypeEnum.BOOLEAN.getDataTypeKey();
        } else if (instance instanceof Integer) {
            dataType = DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (instance instanceof Long) {
            dataType = DataTypeEnum.LONG.getDataTypeKey();
        } else if (instance instanceof Double || instance instanceof Float || instance instanceof BigDecimal) {
            dataType = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }

        // The result depends on each enum's getDataTypeKey matching one of the string map's
        // lowercase names.
        return getDataType(dataType);
    }
}
