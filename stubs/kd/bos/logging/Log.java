// Stand-in for the report platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(Throwable error);
}
