// Stand-in for Seamless org.seamless.util.logging.LoggingUtil (not served): replaces the handlers of
// the java.util.logging root logger.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    public static void resetRootHandler(Handler... handlers) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            if (handler != null) {
                rootLogger.addHandler(handler);
            }
        }
    }
}
