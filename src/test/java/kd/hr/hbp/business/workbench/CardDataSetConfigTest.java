/*
 * Tests two ways of producing a card data set config: the fluent HR builder and the converter from
 * a work bench configuration. setUp saves five enabled field types whose group, statistic and
 * param flags decide what each type may be used for; date, basedata and adminorg are not statistic
 * types. Both tests depend on these types being present.
 */
package kd.hr.hbp.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.workbench.engine.carddataset.converter.WorkBenchConfigConverter;
import kd.hr.hbp.business.workbench.hr.carddataset.builder.HRCardDataSetConfigBuilder;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetConfig;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetDimension;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetFilterParam;
import kd.hr.hbp.common.workbench.hr.carddataset.model.HRCardDataSetAuth;
import kd.hr.hbp.common.workbench.model.WorkBenchConfigInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchDimFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchFilterInfo;

class CardDataSetConfigTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper types = new HRBaseServiceHelper("hrobs_wbfieldtype");
        // number, group, statistic, param
        String[][] rows = {{"string", "1", "1", "1"}, {"number", "1", "1", "1"}, {"date", "1", "0", "1"},
                {"basedata", "1", "0", "1"}, {"adminorg", "1", "0", "1"}};
        for (String[] r : rows) {
            DynamicObject t = types.generateEmptyDynamicObject();
            t.set("number", r[0]);
            t.set("grouptype", r[1]);
            t.set("statistictype", r[2]);
            t.set("paramtype", r[3]);
            t.set("enable", true);
            types.saveOne(t);
        }
    }

    @Test
    void buildsHrCardDataSetConfig() {
        // Each add call appends to its list in call order, so the filter params are date at index
        // 0 and org at index 1, while the auth entry goes into the other map.
        CardDataSetConfig config = HRCardDataSetConfigBuilder.init()
                .addStringDimension("dept", new LocaleString("Dept"))
                .addBasedataDimension("post", new LocaleString("Post"), "hbpm_position")
                .addNumberStatistic("count", new LocaleString("Count"))
                .addDateFilterParam("date", new LocaleString("Date"))
                .addAdminOrgFilterParam("org", new LocaleString("Org"), true)
                .addAdminOrgAuth("authorg", new LocaleString("Org"))
                .putOther(m -> m.put("app", "hbp"))
                .build();

        assertEquals(Arrays.asList("string", "basedata"), Arrays.asList(
                config.getDimensionList().get(0).getGroupType().getNumber(),
                config.getDimensionList().get(1).getGroupType().getNumber()));
        // The base data entity passed to addBasedataDimension becomes the dimension's group base
        // data field.
        assertEquals("hbpm_position", config.getDimensionList().get(1).getGroupBDField());
        assertEquals("count", config.getStatisticList().get(0).getStatisticKey());
        CardDataSetFilterParam org = config.getFilterParamList().get(1);
        // An admin org filter always uses this F7 entity, whatever key is given.
        assertEquals("haos_adminorghrf7", org.getParamBDField());
        // The true argument of addAdminOrgFilterParam is stored as containSub "1".
        assertEquals("1", org.getOther().get("containSub"));
        assertEquals("hbp", config.getOther().get("app"));
        // Auth entries are kept as a list under the "auth" key of the other map.
        List<?> auth = (List<?>) config.getOther().get("auth");
        assertEquals("adminorg", ((HRCardDataSetAuth) auth.get(0)).getParamType().getNumber());

        // a date type is no statistic type
        assertThrows(KDBizException.class, () -> HRCardDataSetConfigBuilder.init()
                .addStatistic("d", new LocaleString("D"), "date"));
    }

    @Test
    void convertsWorkBenchConfig() {
        WorkBenchConfigInfo info = new WorkBenchConfigInfo();
        info.setName(new LocaleString("Board"));
        info.setFieldList(Arrays.asList(field("dept", "string"), field("post", "string")));
        // Drilling chain d1 goes from dept to post.
        info.setDrillingDrl(Collections.singletonMap("d1", "dept,post"));
        WorkBenchDimFieldInfo dept = dim("dept\u03b41", "string", true);
        WorkBenchDimFieldInfo org = dim("org", "basedata", false);
        // A basedata dimension bound to the admin org F7 entity is converted to the adminorg type.
        org.setDimBDField("haos_adminorghrf7");
        info.setDimensionList(Arrays.asList(dept, dim("post", "string", false), org));
        WorkBenchFilterInfo dateFilter = filter("date", "date");
        dateFilter.setFilterMustSelect(true);
        WorkBenchFilterInfo deptFilter = filter("deptf", "basedata");
        deptFilter.setBaseDataMul(true);
        info.setFilter(Arrays.asList(dateFilter, filter("name", "string"), deptFilter));

        CardDataSetConfig config = WorkBenchConfigConverter.convert(info);

        List<CardDataSetDimension> dims = config.getDimensionList();
        assertEquals(3, dims.size());
        assertEquals("post", dims.get(0).getGroupDrillList().get(0).getDrillKey());
        assertTrue(dims.get(1).getGroupDrillList().isEmpty());
        assertEquals("adminorg", dims.get(2).getGroupType().getNumber());
        // the string filter is not supported and dropped
        assertEquals(2, config.getFilterParamList().size());
        // The must-select flag of the date filter is carried over.
        assertTrue(config.getFilterParamList().get(0).isParamMustSelect());
        // multi-select is the base-data multi flag, not the must-select one
        assertFalse(config.getFilterParamList().get(0).isParamMulSelect());
        assertFalse(config.getFilterParamList().get(1).isParamMustSelect());
        assertTrue(config.getFilterParamList().get(1).isParamMulSelect());
    }

    /**
     * Helper that gives each field, dimension and filter its key as its name.
     */
    private static WorkBenchFieldInfo field(String key, String type) {
        WorkBenchFieldInfo f = new WorkBenchFieldInfo();
        f.setFieldKey(key);
        f.setFieldName(new LocaleString(key));
        f.setFieldType(type);
        return f;
    }

    private static WorkBenchDimFieldInfo dim(String key, String type, boolean drill) {
        WorkBenchDimFieldInfo d = new WorkBenchDimFieldInfo();
        d.setDimKey(key);
        d.setDimName(new LocaleString(key));
        d.setDimFieldType(type);
        d.setDimDrillingDrl(drill);
        return d;
    }

    private static WorkBenchFilterInfo filter(String key, String type) {
        WorkBenchFilterInfo f = new WorkBenchFilterInfo();
        f.setFilterKey(key);
        f.setFilterName(new LocaleString(key));
        f.setFilterFieldType(type);
        return f;
    }
}
