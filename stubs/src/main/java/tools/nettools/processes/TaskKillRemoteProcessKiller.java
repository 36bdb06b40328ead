// Stand-in for the outside library's TaskKillRemoteProcessKiller class; remote execution is a plain stand-in.
package tools.nettools.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.HostIPTools;

/**
 * Kills the processes of this machine whose process name matches, as taskkill does by image name, with
 * `pkill`. Another host fails at once with an IOException.
 */
public class TaskKillRemoteProcessKiller implements RemoteProcessKillerIfc {
    private static final Logger logger = LoggerFactory.getLogger(TaskKillRemoteProcessKiller.class);
    private static final long TIMEOUT_MILLIS = 30000;

    @Override
    public void killRemoteProcess(String imagePattern, String host, String user, String domain, String password)
            throws IOException {
        if (host != null && !new HostIPTools().isLocalHost(host)) {
            throw new IOException("Killing processes on remote host " + host + " is not supported here");
        }
        CommandLine cmd = new CommandLine("pkill").addArgument(globToRegex(imagePattern), false);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(output));
        executor.setWatchdog(new ExecuteWatchdog(TIMEOUT_MILLIS));
        // 1: no process matched
        executor.setExitValues(new int[]{0, 1});
        int exitValue = executor.execute(cmd);
        logger.debug("{} exited with {}: {}", cmd, exitValue, output);
    }

    /**
     * Turns a * / ? wildcard pattern into an extended regular expression for pkill. pkill matches
     * anywhere in a process name of at most 15 characters and refuses longer patterns, so a
     * trailing wildcard is left out ("daletInstaller_*" gives "daletInstaller_").
     */
    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else if (".[]()^$+{}|\\".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        return regex.toString().replaceAll("(\\.\\*)+$", "");
    }
}
