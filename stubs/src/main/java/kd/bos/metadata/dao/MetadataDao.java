/*
 * Stand-in for the host's metadata store. An entity's runtime metadata is read from the same
 * metadata/<number>.json as EntityMetadataCache: its "combo" fields become ComboFields whose items
 * come from the optional "comboitems": {"<field>": {"<value>": "<name>", ...}}.
 */
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ValueMapItem;

public class MetadataDao {
    /** The id of an entity's metadata is its number here. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject definition;
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new KDBizException("entity " + id + " is not defined");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            definition = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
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
}
