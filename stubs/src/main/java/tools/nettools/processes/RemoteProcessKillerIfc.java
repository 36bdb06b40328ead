// Stand-in for the outside library's RemoteProcessKillerIfc interface.
package tools.nettools.processes;

import java.io.IOException;

/**
 * Kills the processes of a host whose image name matches a pattern.
 */
public interface RemoteProcessKillerIfc {

    /**
     * @param imagePattern image name with * wildcards, e.g. daletInstaller_*
     * @param user         user name without its domain (or a whole user@domain name)
     * @param domain       the user's domain, may be ""
     */
    void killRemoteProcess(String imagePattern, String host, String user, String domain, String password)
            throws IOException;
}
