package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.ksql.KsqlSplitParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/** KSQL split: a report over eight joined entities split into batches of five. */
class KsqlSplitParserTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    private HRComplexObjJoinRelation join(String alias, String longNumber, String joinType) {
        HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation("test_person", null, "test_" + alias, alias,
                Collections.emptyList());
        relation.setRelEntityLongNumber(longNumber);
        relation.setJoinType(joinType);
        return relation;
    }

    private HRComplexObjContext context(String lastJoinType) {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_person");
        // a, b, c under the main entity; d under a, e under d; f, g under b; h under c
        context.setJoinRelationList(new ArrayList<>(Arrays.asList(join("a", "0!1", "LeftJoin"),
                join("b", "0!2", "LeftJoin"), join("c", "0!3", "LeftJoin"), join("d", "0!1!1", "LeftJoin"),
                join("e", "0!1!1!1", "LeftJoin"), join("f", "0!2!1", "LeftJoin"), join("g", "0!2!2", "LeftJoin"),
                join("h", "0!3!1", lastJoinType))));
        context.setQfilterList(new ArrayList<>(Collections.singletonList(new QFilter("e.name", "=", "x"))));
        context.setSortFieldInfoList(new ArrayList<>());
        return context;
    }

    @Test
    void splitsFilterPathFirstThenTheRest() {
        KsqlSplitParser parser = new KsqlSplitParser(context("LeftJoin"));
        assertTrue(parser.isSplit());
        // the filter's entity with its ancestors first, the spare place to a shallow branch
        assertEquals(new HashSet<>(Arrays.asList("test_person", "a", "d", "e", "b")), parser.getNextSplitEntityAlias());
        Set<String> second = parser.getNextSplitEntityAlias();
        assertTrue(second.containsAll(Arrays.asList("f", "c", "h")), second.toString());
        assertEquals(5, second.size());
        // a right join is never split
        assertFalse(new KsqlSplitParser(context("RightJoin")).isSplit());
    }
}
