package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the Cosmic platform's log factory: logs through java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String msg, Object[] args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                String text = msg;
                for (Object a : args) {
                    if (a != t && text != null && text.contains("{}")) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                }
                logger.log(level, text, t);
            }

            @Override
            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            @Override
            public void warn(Throwable e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        };
    }
}
