/* Stand-in for the host's metadata contract: a named element. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
