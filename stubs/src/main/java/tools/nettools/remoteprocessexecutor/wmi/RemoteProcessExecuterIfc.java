// Stand-in for the outside library's RemoteProcessExecuterIfc interface.
package tools.nettools.remoteprocessexecutor.wmi;

import java.io.IOException;

/**
 * A fluent builder that runs one command on a host; each setter returns the same executor.
 */
public interface RemoteProcessExecuterIfc {

    RemoteProcessExecuterIfc executeCommand(String cmd);

    RemoteProcessExecuterIfc onHostName(String host);

    RemoteProcessExecuterIfc withCredentials(String user, String password);

    RemoteProcessExecuterIfc withTimeOut(long millis);

    /**
     * Runs the command and waits for it.
     *
     * @return true when the command succeeded
     */
    boolean start() throws IOException;

    /**
     * When true, the command is a CPU property query (e.g. "DataWidth") answered as "Name=value".
     */
    void setCheckOsBitCommand(boolean checkOsBitCommand);

    /**
     * When true, the command is the arguments of a network logon to a host (\\host "password" /user:name).
     */
    void setIsConnectToHostCommand(boolean connectToHostCommand);

    /**
     * Output of the last start(); "" when there is none, never null.
     */
    String getOutput();
}
