/*
 * Stand-in for the host's metadata store. A form's or entity's id is its entity number. A form's
 * runtime metadata holds the controls listed under "controls" in the entity's definition (see
 * EntityMetadataCache); an entity's holds a design field per field of the entity and its entries, by the field's kind (combo fields with their items). A query entity's
 * designer metadata has a QueryEntity as its root entity.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.form.control.HisModelConfigAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.timeline.control.TimeLineConfigAp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.ValueMapItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;

public class MetadataDao {
    private static final Map<String, Class<? extends ControlAp<?>>> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("HisModelConfigAp", HisModelConfigAp.class);
        CONTROL_TYPES.put("TimeLineConfigAp", TimeLineConfigAp.class);
        CONTROL_TYPES.put("AttachmentPanelAp", AttachmentPanelAp.class);
        CONTROL_TYPES.put("BarItemAp", BarItemAp.class);
        CONTROL_TYPES.put("MirrorControlAp", MirrorControlAp.class);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.isDefined(number) ? number : null;
    }

    public static String getNumberById(String id) {
        return getIdByNumber(id, MetaCategory.Form);
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        if (category == MetaCategory.Entity) {
            return entityMetadata(id);
        }
        FormMetadata formMetadata = new FormMetadata();
        for (JSONObject control : controls(id)) {
            Class<? extends ControlAp<?>> type = CONTROL_TYPES.get(control.getString("_Type_"));
            formMetadata.getItems().add(control.toJavaObject(type == null ? ControlAp.class : type));
        }
        return formMetadata;
    }

    private static EntityMetadata entityMetadata(String id) {
        EntityMetadata metadata = new EntityMetadata(null);
        metadata.setKey(id);
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        for (IDataEntityProperty property : type.getAllFields().values()) {
            Field<?> field = designField(property);
            if (field != null) {
                field.setKey(property.getName());
                metadata.getItems().add(field);
            }
        }
        return metadata;
    }

    /** The design field of a runtime property by its kind; combo fields carry their items. */
    private static Field<?> designField(IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            ComboField comboField = new ComboField();
            for (kd.bos.entity.ValueMapItem item : ((ComboProp) property).getComboItems()) {
                comboField.getItems().add(new ValueMapItem(item.getValue(), item.getName()));
            }
            return comboField;
        } else if (property instanceof MuliLangTextProp) {
            return new MuliLangTextField();
        } else if (property instanceof TextProp) {
            return new TextField();
        } else if (property instanceof TimeProp) {
            return new TimeField();
        } else if (property instanceof IntegerProp) {
            return new IntegerField();
        } else if (property instanceof LongProp) {
            return new BigIntField();
        } else if (property instanceof DecimalProp) {
            return new DecimalField();
        } else if (property instanceof BooleanProp) {
            return new CheckBoxField();
        } else if (property instanceof DateProp) {
            return new DateField();
        } else if (property instanceof DateTimeProp) {
            return new DateTimeField();
        } else if (property instanceof BasedataProp && !(property instanceof MulBasedataProp)) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            return "bos_user".equals(baseEntityId) ? new UserField()
                    : "bos_org".equals(baseEntityId) ? new OrgField() : new BasedataField();
        }
        return null;
    }

    /** The entity metadata of a form; a query entity's root entity is a QueryEntity. */
    public static Object readMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return new EntityMetadata(type instanceof QueryEntityType ? new QueryEntity(id) : null);
    }

    /** The design metadata: {"entitymeta": {"Items": [the control maps]}}; the language is not used. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        if (id == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (JSONObject control : controls(id)) {
            items.add(new HashMap<>(control));
        }
        Map<String, Object> entityMeta = new HashMap<>();
        entityMeta.put("Items", items);
        Map<String, Object> designMeta = new HashMap<>();
        designMeta.put("entitymeta", entityMeta);
        return designMeta;
    }

    private static List<JSONObject> controls(String id) {
        List<JSONObject> controls = new ArrayList<>();
        JSONArray array = EntityMetadataCache.getDefinition(id).getJSONArray("controls");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                controls.add(array.getJSONObject(i));
            }
        }
        return controls;
    }
}
