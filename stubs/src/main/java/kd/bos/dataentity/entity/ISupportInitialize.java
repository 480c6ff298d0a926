/* Stand-in for the host's initialization bracket of an entity being filled. */
package kd.bos.dataentity.entity;

public interface ISupportInitialize {
    void beginInit();

    void endInit();
}
