/*
 * Checks that a domain service bound to an entity through @EntityNumber gets create, paged query,
 * count, cached map and delete on that entity. It also checks that a subclass without the
 * annotation can't be constructed.
 */
package kd.hr.hbp.business.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;

class AbstractBaseDomainServiceTest {
    /** The calling app's domain service. */
    @EntityNumber("test_person")
    static class PersonService extends AbstractBaseDomainService {
    }

    static class UnboundService extends AbstractBaseDomainService {
    }

    @Test
    void doesCrudPagingAndCountOnTheAnnotatedEntity() {
        HostSupport.start();
        PersonService service = new PersonService();
        for (int i = 1; i <= 5; i++) {
            DynamicObject person = service.generateEmptyDynamicObject();
            person.set("number", "P" + i);
            person.set("age", 20 + i);
            service.save(person);
        }
        // Sorted by number descending, the rows are P5 to P1, and page 1 of size 2 yields P3 and
        // P2, so page numbers start at zero.
        DynamicObject[] page = service.queryPageCollection("number", null, "number desc", 1, 2);
        assertEquals("P3", page[0].getString("number"));
        assertEquals("P2", page[1].getString("number"));
        // Ages run from 21 to 25, so age > 22 keeps 23, 24 and 25.
        assertEquals(3, service.count(new QFilter("age", ">", 22).toArray()));
        DynamicObject p1 = service.queryOriginalOne("id,number", new QFilter("number", "=", "P1").toArray());
        assertEquals("P1", service.getMapFromCache("number", null).get(p1.getLong("id")).getString("number"));
        service.delete(p1.get("id"));
        // A null filter covers every row, so after P1 is deleted both the count and the load give
        // 4.
        assertEquals(4, service.count(null));
        assertEquals(4, service.loadDynamicObjectArray(null).length);

        // The constructor throws KDBizException for a class that carries no entity number.
        assertThrows(KDBizException.class, UnboundService::new);
    }
}
