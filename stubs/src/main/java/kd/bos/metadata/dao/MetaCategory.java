/* Stand-in for the host's metadata categories. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
