package kd.bos.dataentity;

/**
 * Stand-in for the host's serializable consumer: takes one value.
 */
@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
