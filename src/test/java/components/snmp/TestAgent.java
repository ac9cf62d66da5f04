/*
 * Runs one snmpd for the whole test JVM and hands tests configurations and open requests aimed at
 * it. start() must come first; it does nothing after its first call and blocks until the agent
 * logs its startup banner. config() sets the shared port, a one-second timeout and no retries.
 * v3() builds on config() and derives both passwords from the user name, and request() points a
 * new request at HOST and opens it.
 */
package components.snmp;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts Debian's snmpd once per test run on 127.0.0.1:16161 with src/test/resources/snmpd.conf,
 * and builds configurations for it.
 */
final class TestAgent {

    static final String HOST = "127.0.0.1";
    static final int PORT = 16161;
    /**
     * Set once by start and never cleared, so later calls return at once.
     */
    private static Process snmpd;

    static synchronized void start() throws Exception {
        if (snmpd != null)
            return;
        File dir = new File("target/snmpd");
        File log = new File(dir, "snmpd.log");
        // Emptied first so the agent starts without persistent state from an earlier run.
        deleteTree(dir);
        dir.mkdirs();
        ProcessBuilder pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c",
                new File("src/test/resources/snmpd.conf").getAbsolutePath(),
                "--persistentDir=" + dir.getAbsolutePath(), "-p", new File(dir, "snmpd.pid").getAbsolutePath());
        // Keeps snmpd from loading the system's MIB files.
        pb.environment().put("MIBS", "");
        pb.environment().put("MIBDIRS", "/nonexistent");
        snmpd = pb.redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(snmpd::destroy));
        // Polls for about ten seconds (100 tries, 100 ms apart) for the banner; if it never shows
        // up, the method returns without an error.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("NET-SNMP version"); i++) {
            if (!snmpd.isAlive())
                throw new IllegalStateException("snmpd ended: " + new String(Files.readAllBytes(log.toPath())));
            Thread.sleep(100);
        }
    }

    /**
     * Deletes children first, so each folder is empty when it is deleted; a missing path is
     * ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    static SnmpConfiguration config(SnmpVersionEnum version) {
        SnmpConfiguration c = new SnmpConfiguration();
        c.setVersion(version.getValue());
        c.setSnmpPort(PORT);
        c.setSnmpTimeout(1000);
        c.setMaxRetries(0);
        return c;
    }

    static SnmpConfiguration v3(String user, AuthenticationProtocolEnum auth, PrivacyProtocolEnum priv) {
        SnmpConfiguration c = config(SnmpVersionEnum.V3);
        c.setUserName(user);
        c.setAuthProtocol(auth.getValue());
        c.setAuthPassword(user + "-pass");
        c.setPrivProtocol(priv.getValue());
        c.setPrivPassword(user + "-priv");
        c.setContext("");
        c.setContextId("");
        return c;
    }

    /**
     * A request of api to the agent, opened for reading or writing.
     */
    static SnmpRequest request(SnmpAPI api, SnmpConfiguration config, boolean write) throws SnmpException {
        SnmpRequest request = api.getNewRequestInstance(config);
        request.setTarget(HOST);
        request.openSession(write);
        return request;
    }
}
