/*
 * Stand-in for the host's microservice dispatch: services are registered by app and service name
 * (the module's own at start, small stand-ins for other apps' services in stubs/), and a call
 * invokes the named method reflectively with the given arguments. invokeService looks first for a
 * service registered under its factory prefix, whose factory serves every app.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private static String key(String appId, String serviceName) {
        return (appId + "/" + serviceName).toLowerCase(Locale.ROOT);
    }

    public static void registerService(String appId, String serviceName, Object service) {
        SERVICES.put(key(appId, serviceName), service);
    }

    /**
     * cloudId is ignored here, so the service is found by app and service name alone, within this
     * process.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        if (SERVICES.containsKey(key(factoryQualifiedPrefix, serviceName))) {
            return invoke(factoryQualifiedPrefix, serviceName, methodName, params);
        }
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(key(appId, serviceName));
        if (service == null) {
            throw new KDException(String.format(Locale.ROOT, "service %s of app %s is not registered", serviceName, appId));
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause, cause.getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDException(e, e.getMessage());
                }
            }
        }
        throw new KDException(String.format(Locale.ROOT, "service %s has no method %s for %d arguments", serviceName, methodName, args.length));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
