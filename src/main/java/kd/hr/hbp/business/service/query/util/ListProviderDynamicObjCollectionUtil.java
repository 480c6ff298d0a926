/*
 * Turns rows of a list query into a DynamicObjectCollection of a given DynamicObjectType. Each row
 * is a map from dotted field paths to values, with nested maps for related entities.
 * createDynamicObjectCollection runs a fixed sequence: it collects base data ids from all rows,
 * works out which base data fields the select list needs, and batch-loads those objects. It then
 * builds one DynamicObject per row, field by field, and lets the registered HRMulBaseDataMapper
 * instances, the multi-language loader and the privacy loader fill their fields. The instance
 * keeps field-key caches, QueryFieldInfo lists, the mapper list and metadata caches, so the reload
 * setters must be called before conversion, and this state carries over between calls on one
 * instance.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.multi.FieldDecrypt;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.model.BaseDataLoadModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.UserDateTimeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 将list View的结果转换成DynamicObjectCollection
 * 
 */
public class ListProviderDynamicObjCollectionUtil {
	private static final Log LOGGER = LogFactory.getLog(ListProviderDynamicObjCollectionUtil.class);
	/**
	 * Supplies the query entity type and its join entities; every alias-to-entity lookup and
	 * sub-entity name resolution goes through it.
	 */
	private QueryEntityInfo queryEntityInfo;
	/**
	 * Comma-separated select list such as "h.id,a.company.number", split again by each method that
	 * needs it; main-entity entries are used directly as keys into the row maps, so they have to
	 * match those keys exactly.
	 */
	private String selectFields;

	/**
	* 是否需要重新加载解密字段
	 */
	private boolean reloadDecryptField;
	/**
	 * Holds "entityName_fieldName" keys of encrypted fields already seen in reload mode; it stays
	 * null until setReloadDecryptField runs and is only read when that flag is on.
	 */
	private Set<String> queryDecryptFieldKeyCache;

	/**
	 * 是否需要重新加载多语言字段
	 */
	private boolean reloadMultiLangField;
	/**
	 * QueryFieldInfo entries for multi-language fields, handed to QueryMultiLangFieldLoader after
	 * all rows are built; only setReloadMultiLangField creates this list.
	 */
	private List<QueryFieldInfo> queryMultiLangFieldInfos;
	/**
	 * Uses the same "entityName_fieldName" key scheme as the decrypt cache, so each multi-language
	 * field is examined once per instance rather than once per row.
	 */
	private Set<String> queryMultiLangFieldKeyCache;

	/**
	 * Privacy field descriptors passed to QueryPrivacyFiledLoader at the end of every conversion;
	 * entries are added by parsePrivacyProp, and in decrypt-reload mode by tryDecryptField, while
	 * rows are built.
	 */
	private List<QueryFieldInfo> queryPrivacyFieldInfos;
	/**
	 * Dedupe set for parsePrivacyProp, keyed "entityName_fieldName".
	 */
	private Set<String> queryPrivacyFieldKeyCache;

	/**
	 * Calendar in the system time zone, reused by setValueFast to turn Timestamp values into Date;
	 * it is mutable and shared by every row converted on this instance.
	 */
	private final Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
	/**
	 * Resolves entity numbers to MainEntityType; getMainEntityType further down adds a
	 * per-instance map on top of it for the multi-select lookups.
	 */
	private final MainEntityTypeUtil entityTypeUtil;

	public boolean isReloadDecryptField() {
		return reloadDecryptField;
	}

	public boolean isReloadMultiLangField() {
		return reloadMultiLangField;
	}

	/**
	 * Switches decrypt-reload mode and starts new decrypt and privacy caches and lists, discarding
	 * privacy fields collected earlier on this instance; call it before
	 * createDynamicObjectCollection.
	 */
	public void setReloadDecryptField(boolean reloadDecryptField) {
		this.reloadDecryptField = reloadDecryptField;
		this.queryDecryptFieldKeyCache = new HashSet<>(16);
		this.queryPrivacyFieldInfos = new ArrayList<>(16);
		this.queryPrivacyFieldKeyCache = new HashSet<>(16);
	}

	/**
	 * Switches multi-language reload mode and creates its list and cache; it also replaces the
	 * privacy list and cache, so calling both setters leaves a single fresh privacy state.
	 */
	public void setReloadMultiLangField(boolean reloadMultiLangField) {
		this.reloadMultiLangField = reloadMultiLangField;
		this.queryMultiLangFieldInfos = new ArrayList<>(16);
		this.queryMultiLangFieldKeyCache = new HashSet<>(16);
		this.queryPrivacyFieldInfos = new ArrayList<>(16);
		this.queryPrivacyFieldKeyCache = new HashSet<>(16);
	}

	/**
	 * Creates its own MainEntityTypeUtil; the privacy list and cache start empty, while the
	 * decrypt and multi-language structures wait for their setters.
	 */
	public ListProviderDynamicObjCollectionUtil(String selectFields, QueryEntityInfo queryEntityInfo) {
		this.selectFields = selectFields;
		this.queryEntityInfo = queryEntityInfo;
		this.queryPrivacyFieldInfos = new ArrayList<>(16);
		this.queryPrivacyFieldKeyCache = new HashSet<>(16);
		this.entityTypeUtil = new MainEntityTypeUtil();
	}

	/**
	 * Same as the other constructor, but uses a caller-supplied MainEntityTypeUtil so several
	 * converters can share one metadata helper.
	 */
	public ListProviderDynamicObjCollectionUtil(String selectFields, QueryEntityInfo queryEntityInfo,
			MainEntityTypeUtil entityTypeUtil) {
		this.selectFields = selectFields;
		this.queryEntityInfo = queryEntityInfo;
		this.queryPrivacyFieldInfos = new ArrayList<>(16);
		this.queryPrivacyFieldKeyCache = new HashSet<>(16);
		this.entityTypeUtil = entityTypeUtil;
	}

	/**
	 * 转换
	 *
	 * @param list 数据
	 * @param start 开始拼接条数
	 * @param dynamicObjectCollection 动态对象集合
	 * @param dt 动态对象类型
	 * @return 结果集
	 */
	public DynamicObjectCollection createDynamicObjectCollection(List<Map<String, Object>> list, int start,
			DynamicObjectCollection dynamicObjectCollection, DynamicObjectType dt) {
		// The first pass walks every row to gather base data ids per "path.id" key, so each base
		// data entity is loaded once for the whole page rather than once per row.
		Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
		for (Map<String, Object> resultMap : list) {
			buildDaseDataId("", resultMap, baseDataIdMap);
		}
		// Maps each base data entity number to the fields the select list reads from it;
		// batchLoadBdData loads only those fields.
		Map<String, BaseDataLoadModel> bdLoadPropMap = resolveBdprop();
		// Keyed by the path without ".id", e.g. "a.company". getSubBasicDynamicObject later
		// derives the same key from a field such as "a.company.number".
		Map<String, Map<Object, DynamicObject>> entityMap = batchLoadBdData(dt, baseDataIdMap, bdLoadPropMap);
		// All row objects, and the multi-select rows filled by the mappers, are added between
		// beginInit and endInit.
		dynamicObjectCollection.beginInit();
		UserDateTimeUtil userDateTimeUtil = new UserDateTimeUtil();
		// Every row is filled in select-list order; a field missing from the row map ends up unset
		// or null depending on which branch handles it.
		String[] listFields = selectFields.split(",");
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			DynamicObject dyn = new DynamicObject(dt);
			for (int j = 0; j < listFields.length; j++) {
				String fieldName = listFields[j];
				// The row index passed is i + start, and the row-number column adds 1 to it: with
				// start 20, the first row on this page shows 21.
				buildDynamicObject(dyn, fieldName, map, entityMap, i + start, userDateTimeUtil);
			}
			dynamicObjectCollection.add(dyn);
		}
		// 对多基础资料进行设值
		for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
			// Runs after every row has been built, because rows are handed to the mappers during
			// buildDynamicObject; mappers registered by earlier calls on this instance are still
			// in the list.
			mulBaseDataMapper.loadAndFillMulBaseDataRows();
		}
		// Loaded base data is no longer needed once every row holds its values, so the map is
		// emptied before reference loading.
		entityMap.clear();
		dynamicObjectCollection.endInit();
		// 字段回显
		BusinessDataReader.loadRefence(dynamicObjectCollection.toArray(new DynamicObject[0]), dt);
		// 加载多语字段的值
		QuerySpecialFielder specialFielder = new QueryMultiLangFieldLoader(this.isReloadMultiLangField());
		// Only fields recorded by parseMultiLangProp are passed here, and that method records
		// fields only when multi-language reload is on.
		specialFielder.reloadSpecialField(dynamicObjectCollection, this.queryMultiLangFieldInfos);
		// 加载隐私字段明文值
		QuerySpecialFielder privacyFielder = new QueryPrivacyFiledLoader(true);
		// Privacy fields are always reloaded, but the list only has entries if the platform
		// privacy switch was on while the rows were built.
		privacyFielder.reloadSpecialField(dynamicObjectCollection, this.queryPrivacyFieldInfos);

		return dynamicObjectCollection;
	}

	// selectFields:"H.ID,A.ID,A.NUMBER,A.NAME,A.TYPE,A.HRORG.ID,A.JOBSEQ.JOBSEQ.ID,A.JOB.ID,A.JOBLEVEL.ID,A.STARTDATE,A.ENDDATE,
	// A.COMPANY.ID,A.HEADTEXT.ID,A.COMPANY2.ID,H.EXTFIELD2,H.EXTFIELD4"
	private Map<String, Map<Object, DynamicObject>> batchLoadBdData(DynamicObjectType dt,
			Map<String, Set<Object>> baseDataIdMap, Map<String, BaseDataLoadModel> bdLoadPropMap) {
		Map<String, Map<Object, DynamicObject>> entityMap = Maps.newHashMapWithExpectedSize(16);
		// Maps each join entity's alias to its entity number, for paths whose first segment is
		// neither a query-entity property nor a JoinProperty; Collectors.toMap throws
		// IllegalStateException if two join entities share an alias.
		final Map<String, String> relEntityMap = queryEntityInfo.getQueryJoinEntitys().stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
		for (Map.Entry<String, Set<Object>> baseMap : baseDataIdMap.entrySet()) {
			Map<Object, DynamicObject> baseSelectMap = Maps.newHashMapWithExpectedSize(baseMap.getValue().size());
			// A non-null name means the key starts with a join alias, such as "a.id" or
			// "a.company.id".
			String subEntityName = QFilterUtilHR.getSubEntityName(baseMap.getKey(), queryEntityInfo);

			if (null != subEntityName) {
				String[] nameKeys = baseMap.getKey().split("\\.");
				// 如果是基础资料+id的格式, 不需要填充基础资料id的值
				if (nameKeys.length == 2 && nameKeys[1].equalsIgnoreCase("id")) {
					// A two-segment "alias.id" key is the joined entity's own id, not a base data
					// reference, so nothing is loaded for it.
					continue;
				}
			}

			// For example "a.company.id" becomes "a.company"; this name is both the property
			// lookup path and the entityMap key.
			String entityName = removeIdSuffix(baseMap.getKey());
			// 如果主实体存在字段，查询主实体的实体
			DynamicProperty property = queryEntityInfo.getQueryEntityType().getProperty(entityName);
			// When the full path is not a property of the query entity, the first segment is
			// treated as a join. A JoinProperty exposes its complex type; otherwise the alias is
			// mapped to an entity number, and the second segment is looked up on that entity.
			if (null == property) { // 关联实体
				String[] entityNameArr = entityName.split("\\.");
				DynamicProperty firstProp = queryEntityInfo.getQueryEntityType().getProperty(entityNameArr[0]);
				if (firstProp instanceof JoinProperty) {
					JoinProperty joinProperty = (JoinProperty)firstProp;
					DynamicObjectType dynamicComplexPropertyType = joinProperty.getDynamicComplexPropertyType();
					property = dynamicComplexPropertyType.getProperty(entityNameArr[1]);
				} else {
					String entityAlias = entityNameArr[0];
					String entityNumber = relEntityMap.get(entityAlias);
					MainEntityType dataEntityTypeNest = entityTypeUtil.getMainEntityType(entityNumber);
					property = dataEntityTypeNest.getProperty(entityNameArr[1]);
				}
			}

			// Anything that is neither single- nor multi-select base data, such as a plain id
			// column, is skipped.
			if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
				if (property instanceof BasedataProp) {
					BasedataProp basedataProp = (BasedataProp)property;
					// 如果基础资料的属性没有在基础资料字段收集中，则不再加载
					BaseDataLoadModel baseDataLoadModel = bdLoadPropMap.get(basedataProp.getBaseEntityId());
					// A base data entity is not loaded if resolveBdprop found no selected fields
					// for it, or if its field string is empty.
					if (baseDataLoadModel == null) {
						continue;
					}
					String selectProperties = baseDataLoadModel.getLoadFieldStr();
					if (HRStringUtils.isEmpty(selectProperties)) {
						continue;
					}

					// The sub type holds only the selected properties, so one load reads just
					// those columns for every collected id.
					DynamicObjectType type = getSubEntityType(basedataProp.getBaseEntityId(), selectProperties);
					DynamicObject[] subjoinEntityArray = BusinessDataServiceHelper.load(
						baseMap.getValue().toArray(new Object[0]), type);
					// Loaded objects are indexed by their id; row lookups later turn numeric ids
					// into Long before searching this map.
					convertArrayToMap(subjoinEntityArray, baseSelectMap);
					entityMap.put(entityName, baseSelectMap);

					// Selected properties of this base data that are themselves multi-select base
					// data get their own mappers, seeded with the same ids.
					addMulBaseDataPropOfBaseDataProp(baseMap, selectProperties, type);
				} else if (property instanceof MulBasedataProp) {
					BaseDataLoadModel baseDataLoadModel =
						bdLoadPropMap.get(((MulBasedataProp)property).getBaseEntityId());
					if (baseDataLoadModel == null) {
						continue;
					}
					String selectProperties = baseDataLoadModel.getLoadFieldStr();
					if (HRStringUtils.isEmpty(selectProperties)) {
						continue;
					}
					// If the result type has the multi-select property under the same path, the
					// mapper is built on the query entity type; otherwise it is built on the
					// entity that declares the property.
					MulBasedataProp mulBasedataProp = (MulBasedataProp)dt.getProperty(entityName);
					if (mulBasedataProp != null) {
						HRMulBaseDataMapper hrMulBaseDataMapper =
							new HRMulBaseDataMapper(queryEntityInfo.getQueryEntityType(),
								Arrays.asList(baseMap.getValue().toArray(new Object[0])), mulBasedataProp);
						hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
						mulBaseDataMappers.add(hrMulBaseDataMapper);
					} else {
						mulBasedataProp = (MulBasedataProp)property;
						MainEntityType dataEntityType = (MainEntityType)mulBasedataProp.getParent();
						HRMulBaseDataMapper hrMulBaseDataMapper =
							new HRMulBaseDataMapper(dataEntityType, Arrays.asList(baseMap.getValue().toArray(new Object[0])), mulBasedataProp);
						hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
						mulBaseDataMappers.add(hrMulBaseDataMapper);
					}
				}

			}
		}

		return entityMap;
	}

	/**
	 * Strips only a trailing ".id": "a.company.id" gives "a.company", and "a.company" is returned
	 * unchanged. The match is case-sensitive, so a trailing ".ID" stays.
	 */
	public String removeIdSuffix(String input) {
		if (input.endsWith(".id")) {
			return input.substring(0, input.length() - 3);
		} else {
			return input;
		}
	}

	/**
	 * Groups selected fields by base data entity. For "a.company.number" with join alias a, the
	 * alias is stripped, recordBdField sees "company.number" on a's entity, and "number" is added
	 * to company's base entity model. Fields without a join alias are resolved on the edit entity.
	 */
	private Map<String, BaseDataLoadModel> resolveBdprop() {
		String[] listFields = selectFields.split(",");
		Map<String, BaseDataLoadModel> bdLoadFieldsMap = Maps.newHashMapWithExpectedSize(16);
		for (String fieldName: listFields) {
			String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntityInfo);
			String[] split = fieldName.split("\\."); // A.JOBSEQ.JOBSEQ.ID, A.COMPANY.ID, A.TYPE
			String firstField = split[0];

			if (entityName == null) {
				// 解析主表字段
				this.recordBdField(queryEntityInfo.getEditEntityNum(), fieldName, bdLoadFieldsMap, entityTypeUtil);
			} else {
				fieldName = fieldName.replaceFirst(firstField + "\\.", "");
				// 解析子实体字段
				this.recordBdField(entityName, fieldName, bdLoadFieldsMap, entityTypeUtil);
			}
		}
		return bdLoadFieldsMap;
	}

	private void recordBdField(String entityName, String fieldName,
							   Map<String, BaseDataLoadModel> bdLoadFieldsMap, MainEntityTypeUtil entityTypeUtil) {
		String[] nameKeys = fieldName.split("\\.");
		// Only paths of two or more segments can reach into base data; a single-segment field such
		// as "name" adds nothing.
		if (nameKeys.length < 2) {
			return;
		}
		MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityName);
		IDataEntityProperty property = dataEntityType.getProperty(nameKeys[0]);
		// For single-select base data only the first segment is stripped, so "company.number"
		// records "number".
		if (property instanceof DynamicComplexProperty) {
			BasedataProp basedataProp = (BasedataProp)property;
			String bdEntityId = basedataProp.getBaseEntityId();
			String bdField = fieldName.replaceFirst(nameKeys[0] + "\\.", "");
			BaseDataLoadModel bdLoadModel = getBaseDataLoadModel(bdEntityId, bdLoadFieldsMap, entityTypeUtil);
			bdLoadModel.addLoadField(bdField);
			// The put is needed when getBaseDataLoadModel has just created the model, because that
			// method does not store it; for an existing model it changes nothing.
			bdLoadFieldsMap.put(bdEntityId, bdLoadModel);
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
			String bdEntityId = mulBasedataProp.getBaseEntityId();
			// For multi-select base data the first two segments are removed, so "x.y.number"
			// records "number".
			String bdField = fieldName.replaceFirst(nameKeys[0] + "\\." + nameKeys[1] + "\\.", "");
			BaseDataLoadModel bdLoadModel = getBaseDataLoadModel(bdEntityId, bdLoadFieldsMap, entityTypeUtil);
			bdLoadModel.addLoadField(bdField);
			bdLoadFieldsMap.put(bdEntityId, bdLoadModel);
		}
	}

	private static BaseDataLoadModel getBaseDataLoadModel(String entityName, Map<String, BaseDataLoadModel> bdLoadFieldsMap,
														  MainEntityTypeUtil entityTypeUtil) {
		// Returns the cached model or a new one. Its pk type follows the base entity's primary key
		// class: String gives PKTYPE_STR, any other class gives PKTYPE_LONG.
		BaseDataLoadModel bdLoadModel = bdLoadFieldsMap.get(entityName);
		if (bdLoadModel == null) {
			MainEntityType entityType = entityTypeUtil.getMainEntityType(entityName);
			bdLoadModel = new BaseDataLoadModel();
			bdLoadModel.setEntityNumber(entityName);
			Class<?> propertyType = entityType.getPrimaryKey().getPropertyType();
			if (propertyType == String.class) {
				bdLoadModel.setPkType(BaseDataLoadModel.PKTYPE_STR);
			} else {
				bdLoadModel.setPkType(BaseDataLoadModel.PKTYPE_LONG);
			}
		}
		return bdLoadModel;
	}

	private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		// Entries are trimmed, so "number, name" selects {"number", "name"}, and duplicates
		// collapse in the set.
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop: properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	private void convertArrayToMap(DynamicObject[] objects, Map<Object, DynamicObject> map) {
		for (DynamicObject object: objects) {
			// If two objects share an id, the later one replaces the earlier one.
			Object id = object.get("id");
			map.put(id, object);
		}
	}

	/**
	 * 构造基础资料ID集
	 *
	 * @param preName 前缀
	 * @param resultMap 数据Map
	 * @param baseDataIdMap key:拼接前缀的(key+“.id”)，value:基础资料ID集合
	 */
	private void buildDaseDataId(String preName, Map<String, Object> resultMap,
		Map<String, Set<Object>> baseDataIdMap) {
		for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
			String entryKey = entry.getKey();
			// Keys containing "QFBDJoinAlias_" are never collected as base data ids.
			if (entryKey.contains("QFBDJoinAlias_")) {
				continue;
			}
			// Once a key has a set, every later row adds to it. This check comes first so that the
			// same key across rows shares one set.
			if (baseDataIdMap.containsKey(preName + entryKey)) {
				Set<Object> objectSet = baseDataIdMap.get(preName + entryKey);
				addId(objectSet, entry);
			} else if (entryKey.endsWith(".id")) {
				Set<Object> idSet =  new HashSet<>();
				addId(idSet, entry);
				baseDataIdMap.put(preName + entryKey, idSet);
			} else if (entry.getValue() instanceof Map) {
				Map<String, Object> value = (Map<String, Object>) entry.getValue(); // 判断是否是其他实体的字段
				this.buildDaseDataId(entryKey + ".", value, baseDataIdMap);
			}
		}
	}

	/**
	 * 构建动态对象
	 * @param data
	 * @param fieldName
	 * @param dataMap 原始数据
	 * @param entityMap 基础资料的动态对象
	 * @param userDateTimeUtil
	 */
	private void buildDynamicObject(DynamicObject data, String fieldName, Map<String, Object> dataMap,
		Map<String, Map<Object, DynamicObject>> entityMap, int i, UserDateTimeUtil userDateTimeUtil) {
		try {
			if (fieldName == null) {
				return;
			}
			// Fields with a join alias take the sub-entity path and all others the main-entity
			// path; any exception is logged with the field, row index and row data, then rethrown
			// unchanged.
			String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntityInfo);
			if (entityName == null) {
				// 解析主表字段
				this.buildMainEntityDynamicObject(data, fieldName, dataMap, i, userDateTimeUtil);
			} else {
				// 解析子实体字段
				this.buildSubEntityDynamicObject(data, fieldName, dataMap, entityMap, userDateTimeUtil);
			}
		} catch (Exception ke) {
			LOGGER.error("buildDynamicObject error:fieldName{}, index{}, data{}",
				new Object[]{fieldName, Integer.valueOf(i), dataMap});
			throw ke;
		}
	}

	private void buildMainEntityDynamicObject(DynamicObject data, String fieldName, Map<String, Object> dataMap, int i,
		UserDateTimeUtil userDateTimeUtil) {
		DynamicObjectType dt = data.getDynamicObjectType();
		// A null property means the field is a dotted path into a complex property, such as
		// "c.gender" or "c.id", rather than a direct property of the row type.
		IDataEntityProperty property = dt.getProperty(fieldName);
		if (property == null) {
			String[] nameKeys = fieldName.split("\\."); // C.ID C.GENDER
			IDataEntityProperty property2 = dt.getProperty(nameKeys[0]);
			if (property2 instanceof DynamicComplexProperty) {
				// A multi-select property reached through a complex property is handed to the
				// mappers, and nothing else is set for the field.
				if (nameKeys.length > 1) {
					IDataEntityProperty subProperty =
						((DynamicComplexProperty)property2).getDynamicComplexPropertyType().getProperty(nameKeys[1]);
					if (subProperty instanceof MulBasedataProp) {
						MulBasedataProp mulBasedataProp = getMulBasePropByPropString(fieldName);
						addMulBaseDataRow(data, dataMap, fieldName, mulBasedataProp, (MulBasedataProp)subProperty);
						return;
					}
				}
				// The id is always read from "<first segment>.id", whatever the rest of the path
				// is; with no id, the whole complex property is set to null.
				Object idObject = dataMap.get(nameKeys[0] + ".id");
				if (null == idObject) {
					data.set(nameKeys[0], null);
					return;
				}
				// Only the id is written, through the property's ref id property; the field is
				// skipped if the row type lacks that property.
				property = ((BasedataProp)property2).getRefIdProp();
				DynamicProperty dtProperty = dt.getProperty(property.getName());
				if (dtProperty == null) {
					return;
				}
				// "123" is stored as Long 123; a non-numeric or over-long id such as
				// "9223372036854775808" is stored as the original object.
				if (isNumber(idObject)) {
					dtProperty.setValueFast(data, Long.parseLong(idObject.toString()));
				}else {
					dtProperty.setValueFast(data, idObject);
				}
			} else if (property2 instanceof MulBasedataProp) {
				MulBasedataProp mulBasedataProp =(MulBasedataProp)property2;
				// For a direct multi-select property, the "<name>.id" value is normalised the same
				// way and offered to every mapper together with this row.
				Object idObject = dataMap.get(nameKeys[0] + ".id");
				if (null == idObject) {
					data.set(nameKeys[0], null);
					return;
				}
				if (isNumber(idObject)) {
					idObject = Long.parseLong(idObject.toString());
				}
				for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
					mulBaseDataMapper.addMulBaseDataRow(mulBasedataProp, idObject, data, mulBasedataProp);
				}
			}
		} else {
			// Field names containing "listcolumnap" receive the 1-based row number, i + 1.
			if (fieldName.contains("listcolumnap")) {
				data.set(fieldName, i + 1);
			} else {
				QueryEntityType queryEntity = queryEntityInfo.getQueryEntityType();
				// Order matters here: decryption runs first so the time-zone check sees the plain
				// value, and the multi-language and privacy recorders run even when the value is
				// null. A null value leaves the field unset.
				Object propValue = dataMap.get(fieldName);
				// 加密字段的处理
				propValue =
					tryDecryptField(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(),
						fieldName, propValue);
				// 用户时区的处理
				Date userDateTime =
					transUserDateTime(queryEntity, queryEntity.getEditEntityName(), userDateTimeUtil, fieldName,
						propValue);

				parseMultiLangProp(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(),
					fieldName);
				parsePrivacyProp(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(),
					fieldName);
				if (null != propValue) {
					setValueFast(data, property, fieldName, propValue, userDateTime);
				}
			}
		}

	}

	private void buildSubEntityDynamicObject(DynamicObject data, String fieldName, Map<String, Object> dataMap,
		Map<String, Map<Object, DynamicObject>> entityMap, UserDateTimeUtil userDateTimeUtil) {
		String[] nameKeys = fieldName.split("\\.");
		DynamicObjectType dt = data.getDynamicObjectType();
		IDataEntityProperty property = dt.getProperty(fieldName);
		MulBasedataProp mulBasedataProp;
		// Three segments, e.g. "a.company.number", read one field of a loaded base data object,
		// unless the path itself is a multi-select property such as "a.jobseq.id".
		if (nameKeys.length == 3) {
			if (property instanceof MulBasedataProp) {
				mulBasedataProp = null;
				// 查询字段配置了多选基础资料本身, 如A.JOBSEQ.ID
				mulBasedataProp = getMulBasePropByPropMap(fieldName);
				if (mulBasedataProp != null) {
					String propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).append(".")
						.append(nameKeys[2]).toString();
					MulBasedataProp property2 = (MulBasedataProp)dt.getProperty(propertyName);
					addMulBaseDataRow(data, dataMap, fieldName, mulBasedataProp, property2);
					return;
				}
			}

			// A missing id, an unloaded entity or an unknown id all give null, and null is then
			// written to the field.
			DynamicObject dy = getSubBasicDynamicObject(fieldName, dataMap, entityMap);
			if (dy != null) {
				setValueFast(data, property, fieldName, dy.get(nameKeys[2]), null);
			} else {
				setValueFast(data, property, fieldName, null, null);
			}
		} else if (nameKeys.length == 4) {
			// Four segments, e.g. "a.company.creator.number": the code first checks whether the
			// two-segment prefix "a.company" is multi-select, then checks the three-segment
			// prefix.
			String propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).toString();
			IDataEntityProperty property2 = dt.getProperty(propertyName);
			if (property2 instanceof MulBasedataProp) {
				addMulBaseDataRow(data, dataMap, propertyName, (MulBasedataProp)property2,
					(MulBasedataProp)property2);
				return;
			}
			// If the two-segment prefix is not a property of the row type, a multi-select
			// three-segment prefix is handed to the mappers when it resolves, and the field is
			// skipped either way.
			if (property2 == null) {
				propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).append(".")
					.append(nameKeys[2]).toString();
				property2 = dt.getProperty(propertyName);
				if (property2 instanceof MulBasedataProp) {
					mulBasedataProp = getMulBasePropByPropMap(fieldName);
					if (mulBasedataProp != null) {
						propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).append(".")
							.append(nameKeys[2]).toString();
						property2 = (MulBasedataProp)dt.getProperty(propertyName);
						addMulBaseDataRow(data, dataMap, fieldName, mulBasedataProp, (MulBasedataProp)property2);
						return;
					}
					return;
				}
			}
			// The three-segment prefix, e.g. "a.company.creator", names the nested base data
			// property; its ref id property decides whether setValueFastOt treats the value as a
			// date.
			propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).append(".").append(nameKeys[2])
				.toString();
			property2 = dt.getProperty(propertyName);
			if (property2 instanceof MulBasedataProp) {
				addMulBaseDataRow(data, dataMap, propertyName, (MulBasedataProp)property2,
					(MulBasedataProp)property2);
				return;
			}
			if (property2 != null) {
				property = ((BasedataProp)property2).getRefIdProp();
			}

			DynamicObject dy = getSubBasicDynamicObject(fieldName, dataMap, entityMap);
			if (dy != null) {
				// The whole nested object found by getSubBasicDynamicObject is stored under the
				// three-segment prefix, not under the four-segment field name.
				setValueFastOt(data, property, propertyName, dy);
			} else {
				setValueFastOt(data, property, propertyName, null);
			}
		} else {
			// Two segments, e.g. "a.name", are a plain field of a joined entity; the alias is
			// resolved to its entity number before decryption, time conversion and recording.
			Object propValue = dataMap.get(fieldName);
			String relEntityName = getEntityNameByAlias(nameKeys[0], queryEntityInfo);
			// 是否需要解密
			propValue =
				tryDecryptField(null, relEntityName, nameKeys[0], nameKeys[1], propValue);

			// 是否是用户时区时间
			Date userDateTime = transUserDateTime(null, relEntityName, userDateTimeUtil, nameKeys[1], propValue);

			parseMultiLangProp(null, relEntityName, nameKeys[0], nameKeys[1]);
			parsePrivacyProp(null, relEntityName, nameKeys[0], nameKeys[1]);
			if (null != propValue) {
				setValueFast(data, property, fieldName, propValue, userDateTime);
			} else {
				setValueFast(data, property, fieldName, null, null);
			}
		}

	}

	/**
	 * 获取实体名称
	 * @param entityAlias 实体别名
	 * @param queryEntityInfo 查询实体信息
	 * @return
	 */
	public static String getEntityNameByAlias(String entityAlias, QueryEntityInfo queryEntityInfo) {
		// The first join entity with an equal alias wins, and the result is null when none
		// matches.
		String entityName = null;
		for (JoinEntity joinEntity: queryEntityInfo.getQueryJoinEntitys()) {
			if (entityAlias.equals(joinEntity.getAlias())) {
				entityName = joinEntity.getEntityName();
				break;
			}
		}
		return entityName;
	}

	/**
	 * 解析隐私字段——加载器中如果对当前查询字段进行加载，将使用拼接表的sql
	 * @param mainEntityType 根据实体mainEntityType判断
	 * @param entityName 根据实体门牌号entityName判断
	 * @param entityAlias 实体别名
	 * @param fieldName 字段名称
	 */
	private void parsePrivacyProp(MainEntityType mainEntityType, String entityName, String entityAlias,
		String fieldName) {
		// 没有开启隐私中心，不执行，不需要在后续字段回显
		if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
			return;
		}

		// The key is recorded before the privacy check, so a non-privacy field is also examined
		// only once per instance.
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(entityName);
		cacheKey.append("_");
		cacheKey.append(fieldName);
		// 是否已经收集
		if (this.queryPrivacyFieldKeyCache.contains(cacheKey.toString())) {
			return;
		}
		queryPrivacyFieldKeyCache.add(cacheKey.toString());
		if (mainEntityType == null) {
			mainEntityType = entityTypeUtil.getMainEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		// 当前字段是否是隐私字段
		if (prop instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(prop)) {
			// The entity name and alias come from the property's declaring entity. When that is
			// the query entity itself, its underlying entity name is used and the field is flagged
			// as a main-entity field.
			IDataEntityType parentEntity = prop.getParent();
			entityName = parentEntity.getName();
			String entityAlas = parentEntity.getAlias();
			ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
			boolean mainEntityField = false;
			if (parentEntity instanceof QueryEntityType) {
				QueryEntityType parentQueryEntity = (QueryEntityType)parentEntity;
				entityName = parentQueryEntity.getEntityName();
				mainEntityField = true;
			}
			QueryFieldInfo queryFieldInfo =
				new QueryFieldInfo(entityName, entityAlas, prop.getTableGroup(), primaryKey.getName(),
					primaryKey.getAlias(), prop.getAlias(), prop.getName());
			queryFieldInfo.setMainEntityField(mainEntityField);
			// The caller's alias, either the join alias or the edit entity name, is stored
			// alongside the declaring entity's alias.
			queryFieldInfo.setEntityAlias(entityAlias);
			// Multi-language privacy fields are flagged so the privacy loader can handle them as
			// such.
			if (prop instanceof MuliLangTextProp) {
				queryFieldInfo.setMulField(true);
			}
			queryPrivacyFieldInfos.add(queryFieldInfo);
		}
	}

	/**
	 * 解析多语言字段——加载器中如果对当前查询字段进行加载，将使用拼接表的sql
	 * @param mainEntityType 根据实体mainEntityType判断
	 * @param entityName 根据实体门牌号entityName判断
	 * @param entityAlias 实体别名
	 * @param fieldName 字段名称
	 */
	private void parseMultiLangProp(MainEntityType mainEntityType, String entityName, String entityAlias,
		String fieldName) {
		// 没有开启多语言字段，不执行，不需要在后续字段回显
		if (!this.isReloadMultiLangField()) {
			return;
		}

		// Mirrors parsePrivacyProp: the key is recorded first, so every field, multi-language or
		// not, is examined once per instance.
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(entityName);
		cacheKey.append("_");
		cacheKey.append(fieldName);
		// 是否已经收集
		if (queryMultiLangFieldKeyCache.contains(cacheKey.toString())) {
			return;
		}
		queryMultiLangFieldKeyCache.add(cacheKey.toString());

		if (mainEntityType == null) {
			mainEntityType = entityTypeUtil.getMainEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		if (prop instanceof MuliLangTextProp) {
			MuliLangTextProp muliLangTextProp = (MuliLangTextProp)prop;
			IDataEntityType parentEntity = muliLangTextProp.getParent();
			entityName = parentEntity.getName();
			String entityAlas = parentEntity.getAlias();
			ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
			boolean mainEntityField = false;
			if (parentEntity instanceof QueryEntityType) {
				QueryEntityType parentQueryEntity = (QueryEntityType)parentEntity;
				entityName = parentQueryEntity.getEntityName();
				mainEntityField = true;
			}
			// Unlike the privacy path, the table group passed is the fixed value "L" rather than
			// the property's own table group.
			QueryFieldInfo queryFieldInfo =
				new QueryFieldInfo(entityName, entityAlas, "L", primaryKey.getName(), primaryKey.getAlias(),
					muliLangTextProp.getAlias(), muliLangTextProp.getName());
			queryFieldInfo.setEntityAlias(entityAlias);
			queryFieldInfo.setMainEntityField(mainEntityField);
			queryMultiLangFieldInfos.add(queryFieldInfo);
		}
	}

	private Date transUserDateTime(MainEntityType mainEntityType, String entityName, UserDateTimeUtil dateTimeUtil,
		String fieldName, Object propValue) {
		// Returns a converted date only for a DateTimeProp whose value is a Date and whose
		// time-zone transfer type is 1; every other case returns null, including a ParseException,
		// which is logged.
		if (propValue == null) {
			return null;
		}
		if (mainEntityType == null) {
			mainEntityType = entityTypeUtil.getMainEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		if (prop instanceof DateTimeProp && propValue instanceof Date) {
			Date dateVal = ((Date)propValue);
			DateTimeProp dateTimeProp = (DateTimeProp)prop;
			int timeZoneTransType = dateTimeProp.getTimeZoneTransType();
			if (timeZoneTransType == 1) {
				try {
					LOGGER.info("transferUserDateTimeFormat fieldName:{}", fieldName);
					return dateTimeUtil.transferUserDateTimeFormat(dateVal);
				} catch (ParseException parseException) {
					LOGGER.error(dateVal + "transferUserDateTimeFormat exception :", parseException);
				}
			}
		}
		return null;
	}


	private Object tryDecryptField(MainEntityType mainEntityType, String entityName, String entityAlias,
		String fieldName, Object propValue) {
		// Main-entity callers pass the query entity type directly; joined fields pass null and
		// resolve their type by entity name.
		if (mainEntityType == null) {
			mainEntityType = entityTypeUtil.getMainEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		// Only encrypted simple properties are handled; every other value is returned unchanged.
		if (prop instanceof ISimpleProperty && ((ISimpleProperty)prop).isEncrypt()) {
			// 需要重新加载，将对应字段收集，再次执行解密
			if (isReloadDecryptField()) {
				StringBuilder cacheKey = new StringBuilder();
				cacheKey.append(entityName);
				cacheKey.append("_");
				cacheKey.append(fieldName);
				// 已经收集
				if (queryDecryptFieldKeyCache.contains(cacheKey.toString())) {
					return null;
				}
				queryDecryptFieldKeyCache.add(cacheKey.toString());

				IDataEntityType parentEntity = prop.getParent();
				entityName = parentEntity.getName();
				String entityAlas = parentEntity.getAlias();
				ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
				boolean mainEntityField = false;
				if (parentEntity instanceof QueryEntityType) {
					QueryEntityType parentQueryEntity = (QueryEntityType)parentEntity;
					entityName = parentQueryEntity.getEntityName();
					mainEntityField = true;
				}
				String decFieldALias = prop.getAlias() + "_enp";
				QueryFieldInfo queryFieldInfo =
					new QueryFieldInfo(entityName, entityAlas, prop.getTableGroup(), primaryKey.getName(),
						primaryKey.getAlias(), decFieldALias, prop.getName());
				queryFieldInfo.setMainEntityField(mainEntityField);
				queryFieldInfo.setEntityAlias(entityAlias);
				// The privacy loader reloads the stored plain value into every row after they are built.
				queryPrivacyFieldInfos.add(queryFieldInfo);
				return null;
			}
			// 值为空时不解密
			if (HRObjectUtils.isEmpty(propValue)) {
				return propValue;
			}
			propValue = FieldDecrypt.get((ISimpleProperty)prop).convert(propValue);
		}
		return propValue;
	}

	private DynamicObject getSubBasicDynamicObject(String fieldName, Map<String, Object> map,
		Map<String, Map<Object, DynamicObject>> entityMap) {
		// The lookup key is the path minus its last segment, so "a.company.number" gives
		// "a.company", which matches the entityMap key built from "a.company.id".
		String[] nameKeys = fieldName.split("\\.");
		if (nameKeys.length == 3) { // A.COMPANY.NUMBER
			String firstProp = fieldName.substring(0, fieldName.lastIndexOf("."));
			Object idObject = map.get(firstProp + ".id");
			if (null == idObject) {
				return null;
			}
			Map<Object, DynamicObject> idDynamicMap = entityMap.get(firstProp);
			if (idDynamicMap != null) {
				// Numeric ids are turned into Long before the lookup, the same normalisation addId
				// applied when the ids were collected.
				if (isNumber(idObject)) {
					idObject = Long.parseLong(idObject.toString());
				}
				DynamicObject dynamicObject = idDynamicMap.get(idObject);
				if (dynamicObject != null) {
					return dynamicObject;
				}
			}
		} else if (nameKeys.length == 4) { // A.COMPANY.CREATOR.NUMBER
			// For four segments the base data is found by the first two segments, and the third
			// segment is read from it as a nested object, e.g. the creator object of the loaded
			// company.
			StringBuilder builder = new StringBuilder();
			builder.append(nameKeys[0]).append(".").append(nameKeys[1]);
			String firstProp = builder.toString();
			Object idObject = map.get(firstProp + ".id");
			if (null == idObject) {
				return null;
			}
			Map<Object, DynamicObject> idDynamicMap = entityMap.get(firstProp);
			if (idDynamicMap == null) {
				return null;
			}
			if (isNumber(idObject)) {
				idObject = Long.parseLong(idObject.toString());
			}
			DynamicObject dynamicObject = idDynamicMap.get(idObject);
			if (dynamicObject != null) {
				String subBDName = nameKeys[2];
				return (DynamicObject)dynamicObject.get(subBDName);
			}
		} else {
			// Any other segment count returns null.
			return null;
		}
		return null;

	}

	/**
	 * 设置值，日期类型按格式解析
	 * 
	 * @param data
	 *            动态对象
	 * @param property
	 *            属性
	 * @param fieldName
	 *            字段名称
	 * @param propValue
	 *            字段值
	 */
	private void setValueFastOt(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue) {
		// With no property, the value is written as is. For a Date-typed property, a non-null
		// value is parsed from its string with the "yyyy-MM-dd'T'HH:mm:ss" pattern and null writes
		// null; a parse error is logged and the field is left unchanged.
		if (property == null) {
			data.set(fieldName, propValue);
		}
		// 类型转换处理
		if (property != null && Date.class.equals(property.getPropertyType())) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				Date date = null;
				if (null != propValue) {
					date = format.parse(propValue.toString());
				}
				data.set(fieldName, date);
			} catch (ParseException e) {
				LOGGER.error(e);
			}
		} else {
			data.set(fieldName, propValue);
		}
	}

	/**
	 * 设置值
	 * 
	 * @param data
	 *            动态对象
	 * @param property
	 *            属性
	 * @param fieldName
	 *            字段名称
	 * @param propValue
	 *            字段值
	 */
	private void setValueFast(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue,
		Date userDateTime) {
		// 类型转换处理
		if (userDateTime == null && property != null && Date.class.equals(property.getPropertyType())) {
			// The date branch runs only when no user-time date was produced and the property is
			// Date-typed. A Timestamp goes through the shared system-time-zone calendar, any other
			// non-null value is parsed from its string, and any failure is logged with the field
			// left unchanged.
			try {
				Date date = null;
				if (propValue instanceof Timestamp) {
					calendar.setTimeInMillis(((Timestamp)propValue).getTime());
					date = calendar.getTime();
				} else if (propValue != null) {
					date = parseDate(propValue.toString());
				}
				data.set(fieldName, date);
			} catch (Exception e) {
				LOGGER.error(e);
			}
		} else {
			data.set(fieldName, propValue);
		}

	}

	private Date parseDate(String time) throws ParseException {
		try {
			// Tries the "yyyy-MM-dd'T'HH:mm:ss" pattern first, then falls back to HRDateTimeUtils'
			// default parsing; if that also fails, its ParseException reaches the catch in
			// setValueFast.
			return HRDateTimeUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss");
		} catch (ParseException e) {
			return HRDateTimeUtils.parseDate(time);
		}
	}

	/**
	 * True for any value whose toString parses as a long: Long 7 and "7" give true, while "7.5",
	 * "abc", "9223372036854775808" (above Long.MAX_VALUE) and null give false.
	 */
	private boolean isNumber(Object value) {
		if (value != null) {
			try {
				Long.parseLong(value.toString());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	private void addId(Set<Object> idSet, Map.Entry<String, Object> entry) {
		// Null values are skipped silently and empty strings with a warning; numeric values become
		// Long, so "42" and Integer 42 end up as the same id in the set.
		Object value = entry.getValue();
		if (value == null) {
			return;
		}
		if (StringUtils.isEmpty(value.toString())) {
			LOGGER.warn("proppk : {}, is empty", entry.getKey());
			return;
		}
		if (isNumber(value)) {
			idSet.add(Long.parseLong(value.toString()));
		} else {
			idSet.add(value);
		}
	}

	/**
	 * 添加多基础资料分录信息
	 *
	 * @param data 动态对象
	 * @param map 数据
	 * @param propertyName 属性名称
	 * @param mulBasedataProp 多基础资料属性
	 */
	private void addMulBaseDataRow(DynamicObject data, Map<String, Object> map, String propertyName,
		MulBasedataProp mulBasedataProp, MulBasedataProp originalMulProp) {
		// The id lookup falls back up the path: for "a.jobseq.number" it tries
		// "a.jobseq.number.id", then "a.jobseq.id", then "a.id". If none is found, nothing is
		// passed to the mappers.
		Object idObject = map.get(propertyName + ".id");
		if (idObject == null) {
			String mulBaseDataString = propertyName.substring(0, propertyName.lastIndexOf("."));
			idObject = map.get(mulBaseDataString + ".id");
			if (idObject == null) {
				// map中可能存在的key，例如：mulborg.id ； borg.id ；2级路径(仅适用基础资料)
				if (mulBaseDataString.indexOf(".") > 0) {
					mulBaseDataString = mulBaseDataString.substring(0, mulBaseDataString.lastIndexOf("."));
				}
				idObject = map.get(mulBaseDataString + ".id");
				if (idObject == null) {
					return;
				}
			}
		}
		if (isNumber(idObject)) {
			idObject = Long.parseLong(idObject.toString());
		}
		// Every registered mapper receives the id and row; this loop does not filter mappers by
		// property.
		for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
			mulBaseDataMapper.addMulBaseDataRow(mulBasedataProp, idObject, data, originalMulProp);
		}
	}

	/**
	 * Mappers registered during batchLoadBdData. Each call appends to this list, and it is read
	 * both while rows are built and in the final fill step.
	 */
	List<HRMulBaseDataMapper> mulBaseDataMappers = new ArrayList<>();
	/**
	 * Per-instance cache of entity types by entity number, filled by getMainEntityType.
	 */
	Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(16);
	/**
	 * Memo from select field to its multi-select property; null results are stored but do not
	 * count as cached, because lookups test get() != null.
	 */
	Map<String, MulBasedataProp> mulBaseDataPropMap = new HashMap<>(16);

	/**
	 * 添加基础资料名称-多基础资料属性的映射
	 *
	 * @param baseMap 基础资料id-id集合
	 * @param selectProperties 查询字段
	 * @param type
	 */
	private void addMulBaseDataPropOfBaseDataProp(Map.Entry<String, Set<Object>> baseMap, String selectProperties,
		DynamicObjectType type) {
		// For each selected field, e.g. "mulprop.number", whose first segment is a multi-select
		// property of the loaded sub type, a mapper is registered over this base data's ids; a
		// single-segment field uses its own name as the select string.
		String[] props = selectProperties.split(",");
		for (String fullPropName : props) {
			String[] subProp = fullPropName.split("\\.");
			String firstPropName = subProp[0];
			if (!(type.getProperty(firstPropName) instanceof MulBasedataProp)) {
				continue;
			}
			MulBasedataProp mulBasedataProp = (MulBasedataProp)type.getProperty(firstPropName);
			String mulSelectProperties = firstPropName;
			if (subProp.length > 1) {
				mulSelectProperties = fullPropName.substring(firstPropName.length() + 1);
			}
			if (HRStringUtils.isEmpty(mulSelectProperties)) {
				continue;
			}
			MainEntityType dataEntityType = (MainEntityType)mulBasedataProp.getParent();
			// The declaring entity's type is fetched again by name through the cache before the
			// property is looked up once more.
			dataEntityType = this.getMainEntityType(dataEntityType.getName());
			DynamicProperty firstProperty = dataEntityType.getProperty(firstPropName);
			if (firstProperty instanceof MulBasedataProp) {
				mulBasedataProp = (MulBasedataProp)firstProperty;
				HRMulBaseDataMapper hrMulBaseDataMapper =
					new HRMulBaseDataMapper(dataEntityType, Arrays.asList(baseMap.getValue().toArray(new Object[0])),
						mulBasedataProp);
				hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
				mulBaseDataMappers.add(hrMulBaseDataMapper);
			}
		}
	}

	/**
	 * 获取多基础资料属性
	 *
	 * @param selectFieldProp 查询字段
	 * @return 多基础资料属性
	 */
	private MulBasedataProp getMulBasePropByPropMap(String selectFieldProp) {
		// Returns a cached non-null result; otherwise it resolves the property and stores the
		// outcome, even when that outcome is null.
		if (mulBaseDataPropMap.get(selectFieldProp) != null) {
			return mulBaseDataPropMap.get(selectFieldProp);
		}
		MulBasedataProp mulBasedataProp = getMulBasePropByPropString(selectFieldProp);
		mulBaseDataPropMap.put(selectFieldProp, mulBasedataProp);
		return mulBasedataProp;
	}

	/**
	 * 根据查询字段获取多基础资料属性
	 *
	 * @param selectFieldProp 查询字段
	 * @return 多基础资料属性
	 */
	private MulBasedataProp getMulBasePropByPropString(String selectFieldProp) {
		// 查询字段配置jobseq.jobseq.jobseq, 找到最后一个基础资料的多基础资料字段属性名称
		String[] props = selectFieldProp.split(",");
		// For "a.jobseq.number", a JoinProperty "a" yields "jobseq" from its complex type. A
		// top-level MulBasedataProp is returned directly, and any other complex property resolves
		// its type and reads the second segment from it.
		IDataEntityProperty property = null;
		for (String prop : props) {
			String[] oneProps = prop.split("\\.");
			DynamicProperty firstProp = queryEntityInfo.getQueryEntityType().getProperty(oneProps[0]);
			if (firstProp instanceof JoinProperty) {
				JoinProperty joinProperty = (JoinProperty)firstProp;
				DynamicObjectType dynamicComplexPropertyType = joinProperty.getDynamicComplexPropertyType();
				property = dynamicComplexPropertyType.getProperty(oneProps[1]);
			} else if (firstProp instanceof MulBasedataProp) {
				return (MulBasedataProp)firstProp;
			} else if (firstProp instanceof DynamicComplexProperty) {
				String entityName = ((DynamicComplexProperty)firstProp).getComplexType().getName();
				MainEntityType dataEntityTypeNest = this.getMainEntityType(entityName);
				property = dataEntityTypeNest.getProperty(oneProps[1]);
			}
			if (property instanceof MulBasedataProp) {
				return (MulBasedataProp)property;
			} else if (property instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp)property).getBaseEntityId();
				MainEntityType dataEntityTypeNest = this.getMainEntityType(baseEntityId);
				IDataEntityProperty subProperty = dataEntityTypeNest.getProperty(oneProps[2]);
				if (subProperty instanceof MulBasedataProp) {
					return (MulBasedataProp)subProperty;
				}
			}
		}
		return null;
	}

	/**
	 * Per-instance cache over entityTypeUtil, used by the multi-select helpers; the other methods
	 * call entityTypeUtil directly.
	 */
	private MainEntityType getMainEntityType(String entityName) {
		if (mainEntityTypeMap.get(entityName) != null) {
			return mainEntityTypeMap.get(entityName);
		}
		MainEntityType mainEntityType = entityTypeUtil.getMainEntityType(entityName);
		mainEntityTypeMap.put(entityName, mainEntityType);
		return mainEntityType;
	}
}
