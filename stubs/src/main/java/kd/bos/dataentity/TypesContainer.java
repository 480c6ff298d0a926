/* Stand-in for the host's type registry: creates an instance of a class named in configuration. */
package kd.bos.dataentity;

public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}
