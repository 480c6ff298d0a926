/*
 * Stand-in for the host's metadata store. A form's or entity's id is its entity number. A form's
 * runtime metadata holds the controls listed under "controls" in the entity's definition (see
 * EntityMetadataCache); an entity's holds its "combo" fields as ComboFields whose items come from
 * the optional "comboitems": {"<field>": {"<value>": "<name>", ...}} of the same definition.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.metadata.form.control.HisModelConfigAp;
import kd.bos.ext.hr.timeline.control.TimeLineConfigAp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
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
            return entityMetadata(EntityMetadataCache.getDefinition(id));
        }
        FormMetadata formMetadata = new FormMetadata();
        for (JSONObject control : controls(id)) {
            Class<? extends ControlAp<?>> type = CONTROL_TYPES.get(control.getString("_Type_"));
            formMetadata.getItems().add(control.toJavaObject(type == null ? ControlAp.class : type));
        }
        return formMetadata;
    }

    private static EntityMetadata entityMetadata(JSONObject definition) {
        EntityMetadata metadata = new EntityMetadata();
        JSONObject fields = definition.getJSONObject("fields");
        JSONObject comboItems = definition.getJSONObject("comboitems");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if ("combo".equals(field.getValue())) {
                    ComboField comboField = new ComboField();
                    comboField.setKey(field.getKey());
                    JSONObject items = comboItems == null ? null : comboItems.getJSONObject(field.getKey());
                    if (items != null) {
                        for (Map.Entry<String, Object> item : items.entrySet()) {
                            comboField.getItems().add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                        }
                    }
                    metadata.getItems().add(comboField);
                }
            }
        }
        return metadata;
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
