package components.snmp;

import components.base.utils.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SnmpUtils {

    /**
     * The IP address of host, or host itself when it does not resolve.
     */
    public static String getIPAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    /**
     * The host name of ip, or ip itself when it does not resolve.
     */
    public static String getHostname(String ip) {
        try {
            return InetAddress.getByName(ip).getHostName();
        } catch (UnknownHostException e) {
            return ip;
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return StringUtils.isNullOrEmpty(s);
    }
}
