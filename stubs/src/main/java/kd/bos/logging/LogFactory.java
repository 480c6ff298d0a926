/* Stand-in for the host's log factory: writes "{}"-formatted lines to stderr; debug is off. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void debug(String msg, Object... args) {
            }

            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[]{e});
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return true;
            }

            private void write(String level, String msg, Object[] args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                String text = String.valueOf(msg);
                int argIndex = 0;
                int from = 0;
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                    sb.append(text, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                System.err.println(sb);
                if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
