/*
 * Checks the DAO that HRBaseDaoFactory returns for test_person. Two persons are seeded, and a
 * third is built from an empty object and saved. Filtered reads, a filtered delete and a delete by
 * id follow, and each step depends on the rows the earlier steps left.
 */
package kd.hr.hbp.business.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

class HRBaseDaoFactoryTest {
    @Test
    void queriesSavesAndDeletes() {
        HostSupport.start();
        HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 45});
        IHRBaseDao dao = HRBaseDaoFactory.getInstance("test_person");

        DynamicObject cid = dao.getEmptyDynamicObject();
        cid.set("number", "P3");
        cid.set("age", 52);
        Object[] ids = dao.save(new DynamicObject[]{cid});
        assertNotNull(ids[0]);

        // Ages are 30, 45 and 52, so age >= 45 matches P2 and P3, and sorting by age descending
        // puts P3 first.
        assertEquals(2, dao.query(new QFilter("age", ">=", 45)).length);
        assertEquals("P3", dao.queryOne(new QFilter("age", ">=", 45), "age desc").getString("number"));
        Row row = dao.queryDataSetOne("test", "number,age", new QFilter("number", "=", "P1").toArray());
        assertEquals(30, row.getInteger("age"));

        // Deleting age < 50 removes P1 and P2, leaving only P3, which deleteOne then removes by
        // its saved id.
        dao.delete(new QFilter("age", "<", 50).toArray());
        assertEquals(1, dao.queryColl("number", null, null).size());
        dao.deleteOne(ids[0]);
        assertFalse(dao.isExists(ids[0]));
    }
}
