// Stand-in for the outside library's DirectoryShareUtils class; sharing is a plain stand-in (Samba usershares via `net`).
package tools.nettools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes a local folder as a read-only network share with `net usershare`. Without the `net` tool every
 * call fails with an IOException.
 */
public class DirectoryShareUtils {
    private static final Logger logger = LoggerFactory.getLogger(DirectoryShareUtils.class);
    private static final long TIMEOUT_MILLIS = 30000;

    /**
     * Removes the share; a share that does not exist is no error.
     */
    public void unShareDirIfExists(String shareName) throws IOException {
        CommandLine cmd = new CommandLine("net").addArgument("usershare").addArgument("delete")
                .addArgument(shareName, false);
        int exitValue = run(cmd);
        if (exitValue != 0) {
            logger.debug("No share {} to remove (exit {})", shareName, exitValue);
        }
    }

    public void shareDir(File dir, String shareName) throws IOException {
        CommandLine cmd = new CommandLine("net").addArgument("usershare").addArgument("add")
                .addArgument(shareName, false).addArgument(dir.getAbsolutePath(), false)
                .addArgument("", false).addArgument("Everyone:R", false).addArgument("guest_ok=y", false);
        if (run(cmd) != 0) {
            throw new IOException("Could not share " + dir + " as " + shareName);
        }
    }

    private int run(CommandLine cmd) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(output));
        executor.setWatchdog(new ExecuteWatchdog(TIMEOUT_MILLIS));
        executor.setExitValues(null);
        int exitValue = executor.execute(cmd);
        logger.debug("{} exited with {}: {}", cmd, exitValue, output);
        return exitValue;
    }
}
