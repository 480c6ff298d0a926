/* Stand-in for the host's metadata category. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
