/* Stand-in for the host's serializable consumer: takes one value. */
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
