/*
 * Starts and stops the DIS service on a remote host. lunch asks HostFingerprintUtils for the
 * remote OS type. On Linux it then starts the service over SSH with systemctl; on Windows it runs
 * a WMIC command through commons-exec and judges success from the return value WMIC prints. stop
 * reaches the running service through an MBean stub from the injected factory and asks it to shut
 * down. Failures in lunch surface as IOException, while stop only logs them.
 */
package service.Utilities.disInstaller;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.ConfigurationsService;
import service.serviceapi.GlobalInstallerIfc;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;
import tools.nettools.HostIPTools;
import tools.nettools.SSHWrapper;
import tools.nettools.remoteprocessexecutor.wmi.WmiRemoteProcessExecutorProvider;

/**
 * This class runs DIS (Dalet Installer Service) on remote host
 */
public class DaletInstallerServiceLauncher {
    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerServiceLauncher.class);

    private WmiRemoteProcessExecutorProvider wmiRemoteProcessExecutorProvider;

    /**
     * Builds the GlobalInstallerIfc stub that stop uses to reach DIS on a given host.
     */
    private MBeanStubFactory stubFactory;


    @Inject
    public DaletInstallerServiceLauncher(WmiRemoteProcessExecutorProvider wmiRemoteProcessExecutorProvider,
                                         ConfigurationsService configurationsService, MBeanStubFactory stubFactory) {

        this.wmiRemoteProcessExecutorProvider = wmiRemoteProcessExecutorProvider;
        this.stubFactory = stubFactory;
    }

    /**
     * Launches Dalet Installer Service on given remote host. Gets OS on the remote host and launch it differently depending on the OS.
     *
     * @param remoteHostName the remote host to launch DIS on
     * @param userName       user name with administrator privileges to log in to the remote host
     * @param password       password to use for user name credentials
     * @throws IOException thrown in general when something goes wrong
     */
    public void lunch(String remoteHostName, String userName, String password) throws IOException {

        // The same key file name is passed here and to the SSH wrapper below, so OS detection and
        // the Linux start are given the same login arguments.
        String osType = HostFingerprintUtils.getOsTypeFromRemoteHost(
                remoteHostName, userName, password, "DaletKey.ppk");

        // Only "linux" and "win" are handled; any other value reaches default and is reported as
        // an unsupported OS, and a null value would throw NullPointerException at the switch
        // itself.
        switch (osType) {
            case "linux": {
                // Resolution happens outside the try, so an unknown host escapes as
                // UnknownHostException, itself an IOException, rather than as the wrapped start
                // failure.
                String remoteHostIpAddress = InetAddress.getByName(remoteHostName).getHostAddress();
                SSHWrapper ssh = new SSHWrapper(remoteHostIpAddress, userName, password, "DaletKey.ppk");
                try {
                    ssh.connect();
                    ssh.execute("systemctl start dis-service", false);
                } catch (Exception e) {
                    throw new IOException("Failed to start DaletInstallerService on host " + remoteHostName + ".", e);
                } finally {
                    // Runs after both success and failure, including a failed connect, so the
                    // session is closed on every path through the try.
                    ssh.close();
                }
                break;
            }
            case "win": {
                HostIPTools hostIPTools = new HostIPTools();
                CommandLine cmd = new CommandLine("WMIC");

                // For the local machine WMIC is called without /node, /user or /password, so the
                // given credentials play no part.
                if (hostIPTools.isLocalHost(remoteHostName)) {
                    cmd.addArguments(new String[]{"SERVICE", "where", "caption='" +
                            "DaletInstallerService'", "CALL", "STARTSERVICE"}, false);
                } else {
                    String pass;
                    // A password ending in a backslash is passed unquoted, and any other is
                    // wrapped in single quotes: abc becomes /password:'abc' while abc\ stays
                    // /password:abc\.
                    if (!password.endsWith("\\")) {
                        pass = "/password:'" + password + "'";
                    } else {
                        pass = "/password:" + password;
                    }
                    // Passing false stops commons-exec from adding its own quoting, so the single
                    // quotes built here reach WMIC as written.
                    cmd.addArgument("/node:'" + remoteHostName + "'", false);
                    cmd.addArgument("/user:'" + userName + "'", false);
                    cmd.addArgument(pass, false);
                    cmd.addArguments(new String[]{"SERVICE", "where", "caption='DaletInstallerService'",
                      "CALL", "STARTSERVICE"}, false);
                }

                String outputStr;
                try {
                    DefaultExecutor defaultExecutor = new DefaultExecutor();
                    StringOutputStream outputStream = new StringOutputStream();
                    // This constructor sends both stdout and stderr into the one buffer, so the
                    // checks below see text from either stream.
                    PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(outputStream);
                    defaultExecutor.setStreamHandler(pumpStreamHandler);
                    logger.debug("About to run: {}", DisInstallerWmic.hidePasswordFromMessage(cmd.toString()));
                    // DefaultExecutor throws ExecuteException on a non-zero exit code, which the
                    // catch wraps as a start failure, so only a zero-exit run reaches the
                    // ReturnValue checks.
                    defaultExecutor.execute(cmd);
                    outputStr = outputStream.getString();
                } catch (Exception e) {
                    throw new IOException("Failed to start DaletInstallerService on host " + remoteHostName + ".", e);
                }

                // The printed ReturnValue decides the outcome: 14 fails with a hint about the
                // services window, 0 or 10 count as started, and anything else, including output
                // with no ReturnValue line, fails.
                if (outputStr.contains("ReturnValue = 14")){
                    logger.error("Failed to start DaletInstallerService on host [{}]. Output: [{}]. This is probably " +
                            "because 'services' window is open and preventing the installer from uninstalling the service! " +
                            "Please, close this window and update DIS again.", remoteHostName, outputStr);
                    throw new IOException("failed to start DaletInstallerService on host " + remoteHostName + ". (Error code 14)");
                } else if(outputStr.contains("ReturnValue = 0") || outputStr.contains("ReturnValue = 10")){
                    // Every branch of this if either breaks or throws, so the win case never falls
                    // through into default.
                    break;
                } else {
                    logger.error("Failed to start DaletInstallerService on host [{}]. Output: {}", remoteHostName, outputStr);
                    throw new IOException("Failed to start DaletInstallerService on host [" + remoteHostName + "].");
                }
            }
            default: {
                throw new IOException(String.format("Dalet Installer does not support [%s] Operating System!", osType));
            }
        }
    }

    /**
     * Stops DIS on given host
     *
     * @param remoteHostName the host to shutdown DIS on
     */
    public void stop(String remoteHostName) throws IOException {
        logger.info("Stopping dis on host " + remoteHostName);
        try {
            // An IOException while getting or calling the stub is taken to mean DIS is already
            // down, and any other Exception is only logged, so no Exception leaves stop despite
            // its signature.
            GlobalInstallerIfc daletInstallerServiceManager =
                    (GlobalInstallerIfc) stubFactory.create(GlobalInstallerIfc.class, remoteHostName);
            logger.debug("Trying to stop dis cooperatively on host " + remoteHostName);
            daletInstallerServiceManager.shutdown();
            // Waits one second after the shutdown call before stop returns to its caller.
            Thread.sleep(1000);
            logger.debug("DIS on host " + remoteHostName + " is stopped!");
        } catch (IOException e) {
            logger.debug("stop() : got IO Exception while trying to get a DaletInstallerServiceManagerIfc " +
                    "stub most likely it is already stopped");
        } catch (Exception e) {
            logger.debug("stop(): ", e);
        }
    }


    /**
     * Collects the WMIC output in memory for the ReturnValue checks in lunch.
     */
    class StringOutputStream extends OutputStream {

        private StringBuilder mBuf = new StringBuilder();

        @Override
        public void write(int aArg) throws IOException {
            // Each byte becomes one char directly, so ASCII output such as "ReturnValue = 0" is
            // kept exactly while multi-byte characters are not decoded.
            mBuf.append((char) aArg);
        }

        public String getString() {
            return mBuf.toString();
        }
    }
}
