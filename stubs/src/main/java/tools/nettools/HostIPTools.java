// Stand-in for the outside library's HostIPTools class.
package tools.nettools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Address helpers over java.net.
 */
public class HostIPTools {

    /**
     * True when the name or IP resolves to an any-local or local interface address, or is the
     * local host name. False when it cannot be resolved. Other loopback addresses (127.0.0.2, ...) stand
     * for other hosts in runs on one machine.
     */
    public boolean isLocalHost(String hostOrIp) {
        try {
            for (InetAddress address : InetAddress.getAllByName(hostOrIp)) {
                if (address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
            return InetAddress.getLocalHost().getHostName().equalsIgnoreCase(hostOrIp);
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }

    /**
     * The IP text of the host, preferring an IPv4 address.
     */
    public String getHostIP(String host) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return addresses[0].getHostAddress();
    }
}
