/*
 * Tests the analysis-object helpers against the test_anobjemp design metadata. One test sets each
 * query field's control type from that metadata. It expects a fallback type for unknown fields and
 * an exception for a base-data sub-field with no base-data field before it. The other test reads
 * value types off entity fields and classifies base-data numbers. It also resolves an alias path
 * to its base-data number and strips suffixes from field aliases. The host is started before each
 * test so the metadata can be loaded.
 */
package kd.hr.hbp.business.service.labelandreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

class AnalyseObjectUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Builds a query field on test_anobjemp and stores the complex type as its value string, which
     * is the form the utility reads back.
     */
    private static QueryFieldCommonBo field(String alias, FieldComplexType complexType, String controlType) {
        QueryFieldCommonBo field = new QueryFieldCommonBo();
        field.setEntityNumber("test_anobjemp");
        field.setFieldAlias(alias);
        field.setComplexType(complexType.getValue());
        field.setControlType(controlType);
        return field;
    }

    /** Each field gets the control type of its design field; base-data sub-fields are read on the base data. */
    @Test
    void setsControlTypesFromTheDesignMetadata() {
        List<QueryFieldCommonBo> fields = Arrays.asList(
                field("name", FieldComplexType.NORMAL, null),
                field("status", FieldComplexType.NORMAL, null),
                field("age", FieldComplexType.NORMAL, null),
                field("joindate", FieldComplexType.NORMAL, null),
                field("dept.id", FieldComplexType.BASE_DATA, null),
                field("dept.number", FieldComplexType.BASE_DATA, null),
                field("number", FieldComplexType.NORMAL, "largetext"),
                field("nosuch", FieldComplexType.NORMAL, null));

        AnalyseObjectUtil.setFieldControlType(fields);

        // Expected per field, in order: the multilingual name, the combo status, the integer age
        // and the date joindate. dept.id maps to basedata, while dept.number is typed as text
        // because it is read on the base data. The preset largetext of number is what comes back,
        // and the unknown nosuch falls back to text.
        assertEquals(Arrays.asList("mullangtext", "combo", "integer", "date", "basedata", "text", "largetext", "text"),
                Arrays.asList(fields.stream().map(QueryFieldCommonBo::getControlType).toArray()));
        // a base-data sub-field needs the base-data field before it
        QueryFieldCommonBo bare = field("number", FieldComplexType.BASE_DATA, null);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> AnalyseObjectUtil.setFieldControlType(Arrays.asList(bare)));
    }

    @Test
    void typesTheFieldsOfAnEntity() {
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        MainEntityType type = util.getMainEntityType("test_anobjemp");
        // The base-data reference dept is typed as a long, the type of its id, while joindate is
        // typed as a datetime.
        assertEquals(DataTypeEnum.LONG.getDataTypeKey(), AnalyseObjectUtil.getFieldValueType(type.getAllFields().get("dept")));
        assertEquals(DataTypeEnum.DATETIME.getDataTypeKey(), AnalyseObjectUtil.getFieldValueType(type.getAllFields().get("joindate")));
        // Only the haos_adminorg number is classed as an admin org, while an ordinary base data
        // such as test_dept is classed as base data.
        assertEquals(FieldComplexType.ADMIN_ORG.getValue(), AnalyseObjectUtil.getBaseDataType("haos_adminorg"));
        assertEquals(FieldComplexType.BASE_DATA.getValue(), AnalyseObjectUtil.getBaseDataType("test_dept"));
        // The alias carries the entity number as its first segment, and the dept segment resolves
        // to the base data it points at.
        assertEquals("test_dept", AnalyseObjectUtil.parseFieldAliasGetBaseDataNum("test_anobjemp", "test_anobjemp.dept.name", util));
        // Trailing suffixes on an alias are removed, both a delta followed by k and a lone zeta.
        assertEquals("org.name", AnalyseObjectUtil.getOriginFieldAlias("org.name\u03b4k"));
        assertEquals("org.name", AnalyseObjectUtil.getOriginFieldAlias("org.name\u03b6"));
    }
}
