/*
 * Stand-in for the host's metadata DAO. A form is defined by a JSON file form/<number>.json on the
 * class path (the host's and other apps' in stubs/, a calling app's by a test):
 * {"items": [{"key": "bar_save", "name": "Save", "operationKey": "save"}, {"key": "x", "name": "X"}]}.
 * An item with an operation key is a toolbar item. The form's id is its number.
 */
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

public class MetadataDao {
    private static String resource(String number) {
        return "form/" + number + ".json";
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && MetadataDao.class.getClassLoader().getResource(resource(number)) != null ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream(resource(id))) {
            if (in == null) {
                return null;
            }
            JSONObject form = JSON.parseObject(in, JSONObject.class);
            List<ControlAp<?>> items = new ArrayList<>();
            JSONArray array = form.getJSONArray("items");
            for (int i = 0; array != null && i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                String opKey = item.getString("operationKey");
                items.add(opKey == null ? new ControlAp<>(item.getString("key"), item.getString("name"))
                        : new BarItemAp(item.getString("key"), item.getString("name"), opKey));
            }
            return new FormMetadata(items);
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }
}
