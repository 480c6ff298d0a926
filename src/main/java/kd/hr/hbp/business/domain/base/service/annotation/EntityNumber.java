/*
 * Marks a domain service class with the entity number it serves; runtime retention lets
 * AbstractBaseDomainService read it by reflection, and @Inherited carries it down to subclasses.
 */
package kd.hr.hbp.business.domain.base.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
public @interface EntityNumber {
    String value();
}
