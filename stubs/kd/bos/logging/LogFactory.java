// Stand-in for the report platform's kd.bos.logging.LogFactory: logs to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " " + message);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("ERROR " + name + " " + error);
            }
        };
    }
}
