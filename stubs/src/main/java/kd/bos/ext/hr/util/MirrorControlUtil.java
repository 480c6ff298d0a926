/* Stand-in for the HR extension's mirror control helper: reads the mirrored fields from their JSON array. */
package kd.bos.ext.hr.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;

public class MirrorControlUtil {
    public static List<MirrorField> fromJsonString(String json) {
        return json == null || json.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(json, MirrorField.class);
    }
}
