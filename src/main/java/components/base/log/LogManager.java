package components.base.log;

import java.util.logging.Logger;

/**
 * Holds the shared logger of the components.
 */
public class LogManager {

    public static final LogManager logger = new LogManager();

    private final Logger log = Logger.getLogger("components");

    public Logger getLog() {
        return log;
    }
}
