/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the engine's JDBC driver; only its log is rebuilt.
 */
package de.jalbemex.adapters.jdbc;

import java.io.PrintWriter;
import java.sql.DriverManager;

public final class RTMJDBCDriver {

    private RTMJDBCDriver() {
    }

    /** Logs to the DriverManager's log writer, or to standard error without one. */
    public static void driverManagerLog(Throwable e) {
        PrintWriter logWriter = DriverManager.getLogWriter();
        if (logWriter != null) {
            e.printStackTrace(logWriter);
        } else {
            e.printStackTrace();
        }
    }
}
