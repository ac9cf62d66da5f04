package components.base.error;

import components.base.log.LogManager;

/**
 * Central place for exceptions that are handled and not rethrown: they are reported through the
 * log.
 */
public class ErrorHandler {

    public static void handleException(Exception e) {
        LogManager.logger.getLog().severe(e.toString());
    }
}
