/* Stand-in for the host's referenced-entity type (the cut-down type a reference field loads); the stand-in's references load the full entity type, so none is built. */
package kd.bos.entity;

public class RefEntityType extends EntityType {
}
