/*
 * Empty type with no fields; ItemObject uses it for its error value.
 */
package kd.hr.hbp.business.service.query.es.response;

public class ItermError {
}
