// Stand-in for the outside library's WMI process executor; remote execution is a plain stand-in.
package tools.nettools.remoteprocessexecutor.wmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.HostIPTools;

/**
 * Runs a command on this machine with `sh -c` when the host is this machine: null, local to HostIPTools,
 * or a name or IP that resolves to a loopback address (the managed hosts of runs on one machine,
 * e.g. 127.0.0.2). A command for any other host, or one that does not resolve, and a connect-to-host
 * command fail at once with an IOException. A CPU DataWidth query is answered from os.arch.
 */
public class WmiRemoteProcessExecuter implements RemoteProcessExecuterIfc {
    private static final Logger logger = LoggerFactory.getLogger(WmiRemoteProcessExecuter.class);
    private static final long DEFAULT_TIMEOUT_MILLIS = 5 * 60 * 1000;

    private String cmd;
    private String host;
    private long timeOutMillis = DEFAULT_TIMEOUT_MILLIS;
    private boolean checkOsBitCommand;
    private boolean connectToHostCommand;
    private String output = "";

    @Override
    public RemoteProcessExecuterIfc executeCommand(String cmd) {
        this.cmd = cmd;
        return this;
    }

    @Override
    public RemoteProcessExecuterIfc onHostName(String host) {
        this.host = host;
        return this;
    }

    /**
     * Credentials are not needed for this machine.
     */
    @Override
    public RemoteProcessExecuterIfc withCredentials(String user, String password) {
        return this;
    }

    @Override
    public RemoteProcessExecuterIfc withTimeOut(long millis) {
        this.timeOutMillis = millis;
        return this;
    }

    @Override
    public boolean start() throws IOException {
        output = "";
        if (connectToHostCommand) {
            throw new IOException("Connecting to a remote host is not supported here");
        }
        if (host != null && !runsHere(host)) {
            throw new IOException("Running commands on remote host " + host + " is not supported here");
        }
        if (checkOsBitCommand) {
            output = "DataWidth=" + (System.getProperty("os.arch").contains("64") ? "64" : "32");
            return true;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(out));
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeOutMillis);
        executor.setWatchdog(watchdog);
        executor.setExitValues(null);
        int exitValue = executor.execute(new CommandLine("sh").addArgument("-c").addArgument(cmd, false));
        output = out.toString();
        if (watchdog.killedProcess()) {
            logger.warn("Command timed out after {} ms", timeOutMillis);
            return false;
        }
        return exitValue == 0;
    }

    private static boolean runsHere(String host) {
        try {
            return new HostIPTools().isLocalHost(host) || InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    public void setCheckOsBitCommand(boolean checkOsBitCommand) {
        this.checkOsBitCommand = checkOsBitCommand;
    }

    @Override
    public void setIsConnectToHostCommand(boolean connectToHostCommand) {
        this.connectToHostCommand = connectToHostCommand;
    }

    @Override
    public String getOutput() {
        return output;
    }
}
