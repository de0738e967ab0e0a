/* Stand-in for the host platform's LogFactory: small logs to stderr (see Log). */
package kd.bos.logging;

public class LogFactory {

    private static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static int level() {
        String p = System.getProperty("stub.log", "warn");
        return "debug".equals(p) ? DEBUG : "info".equals(p) ? INFO : "error".equals(p) ? ERROR : WARN;
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(int lvl, String tag, String msg, Object[] args) {
            if (lvl < level()) {
                return;
            }
            StringBuilder sb = new StringBuilder(tag).append(' ').append(name).append(": ");
            int a = 0;
            String m = String.valueOf(msg);
            for (int i = 0; i < m.length(); i++) {
                if (m.startsWith("{}", i) && args != null && a < args.length) {
                    sb.append(args[a++]);
                    i++;
                } else {
                    sb.append(m.charAt(i));
                }
            }
            Object last = args == null || args.length == 0 ? null : args[args.length - 1];
            if (last instanceof Throwable && a < args.length) {
                sb.append(" | ").append(last);
            }
            System.err.println(sb);
            if (last instanceof Throwable && level() == DEBUG) {
                ((Throwable) last).printStackTrace();
            }
        }

        public boolean isDebugEnabled() {
            return level() == DEBUG;
        }

        public void debug(String msg, Object... args) {
            write(DEBUG, "DEBUG", msg, args);
        }

        public void info(String msg, Object... args) {
            write(INFO, "INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            write(WARN, "WARN", msg, args);
        }

        public void error(String msg, Object... args) {
            write(ERROR, "ERROR", msg, args);
        }

        public void error(Throwable e) {
            write(ERROR, "ERROR", String.valueOf(e), new Object[] {e});
        }
    }
}
