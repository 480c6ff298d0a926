/*
 * Tests how query fields become filter parameters for the plain filter and for the warning filter.
 * Each builder groups parameters under one root per entity, titled with the entity name. The
 * root's children are a JSON string of parameters, one per field whose control type is supported.
 * The warning builder also keeps the bigint id field and marks base-data name fields for string
 * comparison. The host is started before each test so combo items and base-data metadata can be
 * read.
 */
package kd.hr.hbp.business.service.labelandreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

class AnobjFilterUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void buildsFilterParameters() {
        List<QueryFieldCommonBo> fields = Arrays.asList(
                field("status", "status", FieldControlType.COMBO, FieldComplexType.NORMAL),
                field("dept.name", "dept.name", FieldControlType.TEXT, FieldComplexType.BASE_DATA),
                field("age", "age", FieldControlType.INTEGER, FieldComplexType.NORMAL),
                field("id", "id", FieldControlType.BIGINT, FieldComplexType.NORMAL),
                // a control type the filter does not know is left out
                field("photo", "photo", null, FieldComplexType.NORMAL));
        // The base-data number is what the dept parameter reports as its entityNumber; the other
        // fields have none.
        fields.get(1).setBaseDataNum("test_dept");

        // All five fields share one entity, so a single root is expected.
        List<Map<String, String>> roots = AnobjFilterUtil.getParamList(fields);

        assertEquals(1, roots.size());
        assertEquals("Employee", roots.get(0).get("text"));
        JSONArray params = JSON.parseArray(roots.get(0).get("children"));
        // Of the five fields only status, dept.name and age remain: the bigint id and the picture
        // photo are left out. That puts age at index 2.
        assertEquals(3, params.size());
        Map<?, ?> status = params.getJSONObject(0);
        assertEquals("string", status.get("type"));
        JSONArray items = JSON.parseArray((String) status.get("enumList"));
        // The combo parameter is typed as a string, and its enum list is a nested JSON string
        // whose first two values are A and C.
        assertEquals(Arrays.asList("A", "C"), Arrays.asList(items.getJSONObject(0).get("value"), items.getJSONObject(1).get("value")));
        Map<?, ?> dept = params.getJSONObject(1);
        assertEquals("dynamicobject", dept.get("type"));
        assertEquals("test_dept", dept.get("entityNumber"));
        assertEquals("number", params.getJSONObject(2).get("type"));

        // the warning filter keeps the .id field and marks base-data names for string compare
        List<Map<String, String>> warn = AnobjWarnFilterUtil.getParamList(fields, Collections.emptyMap());
        JSONArray warnParams = JSON.parseArray(warn.get(0).get("children"));
        // Here id is kept as well, so there are four parameters: index 1 is dept.name, compared as
        // a string, and index 2 is age, with no cp key.
        assertEquals(4, warnParams.size());
        assertEquals("string", warnParams.getJSONObject(1).get("cp"));
        assertNull(warnParams.getJSONObject(2).get("cp"));
        assertFalse(AnobjWarnFilterUtil.isAdminOrg("test_dept"));
    }

    /**
     * Builds a field on test_anobjemp named Employee, with its filter parameter prefixed by the
     * entity number. A null control type becomes picture, which neither filter supports.
     */
    private static QueryFieldCommonBo field(String alias, String path, FieldControlType control, FieldComplexType complex) {
        QueryFieldCommonBo bo = new QueryFieldCommonBo();
        bo.setEntityNumber("test_anobjemp");
        bo.setEntityName("Employee");
        bo.setFieldAlias(alias);
        bo.setFieldPath(path);
        bo.setHRFilterParam("test_anobjemp." + alias);
        bo.setFieldName(new LocaleString(alias));
        // A null control becomes picture, a type neither filter supports.
        bo.setControlType(control == null ? "picture" : control.getValue());
        bo.setComplexType(complex.getValue());
        return bo;
    }
}
