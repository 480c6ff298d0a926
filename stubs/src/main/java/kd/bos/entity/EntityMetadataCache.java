/*
 * Stand-in for the host's entity metadata cache. An entity is defined by a JSON file on the class
 * path, metadata/<name>.json (the module's own in src/main/resources, the host's and other apps'
 * in stubs/, a calling app's by the example or a test):
 * {"type": "basedata|bill|query|main", "table": "t_x", "app": "hbp",
 *  "fields": {"number": "text", "name": "multilang", "org": "basedata:bos_org", ...},
 *  "captions": {"number": "Number", ...},
 *  "entries": {"entryentity": {"fields": {...}, "entries": {...}}}}
 * A query entity {"type": "query", "main": "<entity>"} reads the fields and the table of its main entity.
 * Optional keys: "dbroute" (database route key, default the app),
 * "name" (display name), "inherit" (comma-separated ids of the templates the entity
 * inherits) and "controls" (the controls of the entity's form, read by MetadataDao: each a map with
 * "_Type_" such as HisModelConfigAp, TimeLineConfigAp, AttachmentPanelAp, "key" and its properties).
 * Field kinds: text, multilang, long, integer, decimal, boolean, date, datetime, combo,
 * combo:<value>=<name>|<value>=<name> (with its items), basedata:<entity>, flex:<entity>,
 * mulbasedata:<entity> (its link table is <table>_<field>). Every entity and entry gets the long
 * primary key "id" ("pk": "text" gives
 * an entity a text id instead); entries also get "seq". An entry's table is its "table", else
 * <main table>_<entry>; an entry under an entry is a sub-entry.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static <T extends MainEntityType> T getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = load(entityName);
            TYPES.put(entityName, type);
        }
        @SuppressWarnings("unchecked")
        T result = (T) type;
        return result;
    }

    /** Whether a definition of the entity can be found. */
    public static boolean isDefined(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetadataCache.class.getClassLoader()
                .getResource("metadata/" + entityName + ".json") != null;
    }

    /** The application number of the entity. */
    public static String getBizAppNumber(String entityName) {
        return getDataEntityType(entityName).getBizAppNumber();
    }

    /**
     * Lists each entity whose metadata/<name>.json lies in a class path folder in the host's entity
     * registry bos_devpn_entitymeta, as the host does on deployment: its number, "inherit" as the
     * inherit path, "type" and "app" (the app's number, which the stand-in's apps use as their id).
     */
    public static void deployAll() {
        Set<String> numbers = new TreeSet<>();
        try {
            for (URL folder : Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata"))) {
                String[] names = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).list() : null;
                for (String name : names == null ? new String[0] : names) {
                    if (name.endsWith(".json")) {
                        numbers.add(name.substring(0, name.length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException(e.getMessage());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (String number : numbers) {
            JSONObject definition = definition(number);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_devpn_entitymeta");
            row.set("number", number);
            row.set("inheritpath", definition.getString("inherit"));
            row.set("type", definition.getString("type"));
            row.set("bizappid", definition.getString("app"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The entity's definition as written (the stand-in's MetadataDao reads the form controls from it). */
    public static JSONObject getDefinition(String entityName) {
        return definition(entityName);
    }

    /** A type of the entity holding only the given properties (and the primary key). */
    public static DynamicObjectType getSubDataEntityType(String entityName, java.util.Set<String> properties) {
        MainEntityType copy = load(entityName);
        DynamicObjectType sub = new DynamicObjectType(entityName);
        sub.setDisplayName(copy.getDisplayName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : new java.util.ArrayList<>(copy.getProperties())) {
            if (property == copy.getPrimaryKey() || properties.contains(property.getName())) {
                sub.addProperty((DynamicProperty) property);
            }
        }
        sub.setPrimaryKey((DynamicProperty) copy.getPrimaryKey());
        return sub;
    }

    private static MainEntityType load(String entityName) {
        JSONObject definition = definition(entityName);
        String mainName = definition.getString("main");
        JSONObject queryDefinition = definition;
        if (mainName != null) {
            JSONObject main = definition(definition.getString("main"));
            main.put("type", definition.getString("type"));
            definition = main;
        }
        String kind = definition.getString("type");
        MainEntityType type;
        if ("basedata".equals(kind)) {
            type = new BasedataEntityType(entityName);
        } else if ("bill".equals(kind)) {
            type = new BillEntityType(entityName);
        } else if ("query".equals(kind)) {
            type = new QueryEntityType(entityName);
            ((QueryEntityType) type).setEntityName(mainName);
            readJoins((QueryEntityType) type, queryDefinition);
        } else {
            type = new MainEntityType(entityName);
        }
        type.setInheritPath(definition.getString("inherit"));
        type.setAlias(definition.getString("table"));
        type.setAppId(definition.getString("app"));
        type.setDBRouteKey(definition.containsKey("dbroute") ? definition.getString("dbroute") : definition.getString("app"));
        if (definition.containsKey("name")) {
            type.setDisplayName(new LocaleString(definition.getString("name")));
        }
        fill(type, type, definition);
        return type;
    }

    /**
     * A query entity's "joins" ([{"entity": "e", "alias": "d", "on": "dept.id = d.id and ..."}], each a
     * left join) and "select" (field alias paths such as "number", "d.name").
     */
    private static void readJoins(QueryEntityType type, JSONObject definition) {
        com.alibaba.fastjson.JSONArray joins = definition.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject join = joins.getJSONObject(i);
            kd.bos.entity.list.JoinEntity joinEntity = new kd.bos.entity.list.JoinEntity();
            joinEntity.setEntityName(join.getString("entity"));
            joinEntity.setAlias(join.getString("alias"));
            type.getJoinEntitys().add(joinEntity);
            kd.bos.entity.mulentities.QuerySourceJoinRelation relation = new kd.bos.entity.mulentities.QuerySourceJoinRelation();
            relation.setEntityNumber(type.getEntityName());
            relation.setRelEntityNumber(join.getString("alias"));
            relation.setJoinType("LeftJoin");
            for (String part : join.getString("on").split("(?i)\\s+and\\s+")) {
                String[] sides = part.split("=");
                kd.bos.entity.mulentities.QSConditionRow row = new kd.bos.entity.mulentities.QSConditionRow();
                row.setLeftItem(new kd.bos.entity.mulentities.expr.QSIdentifierExpr(sides[0].trim()));
                row.setRightItem(new kd.bos.entity.mulentities.expr.QSIdentifierExpr(sides[1].trim()));
                row.setCompareOp("=");
                row.setLogicOp("and");
                relation.addCondition(row);
            }
            type.getJoinRelations().add(relation);
        }
        com.alibaba.fastjson.JSONArray select = definition.getJSONArray("select");
        for (int i = 0; select != null && i < select.size(); i++) {
            kd.bos.entity.mulentities.QuerySelectField field = new kd.bos.entity.mulentities.QuerySelectField();
            field.setAlias(select.getString(i));
            type.getSelectFields().add(field);
        }
    }

    private static JSONObject definition(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException(String.format(Locale.ROOT, "entity %s is not defined", entityName));
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void fill(MainEntityType main, DynamicObjectType type, JSONObject definition) {
        DynamicProperty id = type == main && "text".equals(definition.getString("pk")) ? new TextProp("id") : new LongProp("id");
        type.addProperty(id);
        type.setPrimaryKey(id);
        if (type != main) {
            type.addProperty(new IntegerProp("seq"));
        }
        JSONObject fields = definition.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                DynamicProperty property = field(main, type, field.getKey(), String.valueOf(field.getValue()));
                type.addProperty(property);
                if (property instanceof BasedataProp) {
                    type.addProperty(((BasedataProp) property).getRefIdProp());
                }
            }
        }
        JSONObject captions = definition.getJSONObject("captions");
        if (captions != null) {
            for (Map.Entry<String, Object> caption : captions.entrySet()) {
                type.getProperty(caption.getKey()).setDisplayName(new LocaleString(String.valueOf(caption.getValue())));
            }
        }
        JSONObject entries = definition.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject entryDefinition = (JSONObject) entry.getValue();
                EntryType entryType = type == main ? new EntryType(entry.getKey()) : new SubEntryType(entry.getKey());
                entryType.setParent(type);
                entryType.setAlias(entryDefinition.containsKey("table") ? entryDefinition.getString("table") : main.getAlias() + "_" + entry.getKey());
                main.getAllEntities().put(entry.getKey(), entryType);
                fill(main, entryType, entryDefinition);
                type.addProperty(type == main ? new EntryProp(entry.getKey(), entryType) : new SubEntryProp(entry.getKey(), entryType));
            }
        }
    }

    private static DynamicProperty field(MainEntityType main, DynamicObjectType type, String name, String kind) {
        String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "multilang":
                return new MuliLangTextProp(name);
            case "long":
                return new LongProp(name);
            case "integer":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name);
                if (ref != null) {
                    for (String item : ref.split("\\|")) {
                        String[] kv = item.split("=", 2);
                        combo.getComboItems().add(new ValueMapItem(null, kv[0], new LocaleString(kv[kv.length - 1])));
                    }
                }
                return combo;
            case "basedata":
                return new BasedataProp(name, ref);
            case "flex":
                return new FlexProp(name, ref);
            case "mulbasedata":
                EntryType itemType = new EntryType(name);
                itemType.setParent(type);
                // the link table (FPKID, FID = owner, FBASEDATAID) as the host stores the field
                itemType.setAlias(type.getAlias() + "_" + name);
                LongProp id = new LongProp("pkid");
                itemType.addProperty(id);
                itemType.setPrimaryKey(id);
                BasedataProp refProp = new BasedataProp("fbasedataid", ref);
                itemType.addProperty(refProp);
                itemType.addProperty(refProp.getRefIdProp());
                return new MulBasedataProp(name, itemType, ref);
            default:
                return new TextProp(name);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
