// Stand-in for the outside library's SSHWrapper class, over JSch.
package tools.nettools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

/**
 * One SSH session to a host: commands run each in their own exec channel with a pty, and a sudo password
 * prompt is answered with the login password. Files are copied with SFTP.
 */
public class SSHWrapper implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(SSHWrapper.class);
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final Pattern PASSWORD_PROMPT = Pattern.compile("(?is).*password[^\\n]*:\\s*$");

    private final String host;
    private final String user;
    private final String password;
    private final String ppkFile;
    private Session session;

    public SSHWrapper(String host, String user, String password, String ppkFile) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.ppkFile = ppkFile;
    }

    public void connect() throws JSchException {
        JSch jsch = new JSch();
        if (ppkFile != null && new File(ppkFile).isFile()) {
            try {
                jsch.addIdentity(ppkFile);
            } catch (JSchException e) {
                logger.warn("Cannot use key file {}: {}", ppkFile, e.getMessage());
            }
        }
        Session newSession = jsch.getSession(user, host);
        if (password != null) {
            newSession.setPassword(password);
        }
        newSession.setUserInfo(new PasswordUserInfo());
        newSession.setConfig("StrictHostKeyChecking", "no");
        newSession.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
        newSession.connect(CONNECT_TIMEOUT_MILLIS);
        session = newSession;
    }

    /**
     * Runs the command and returns its output (stdout and stderr through the pty), never null.
     */
    public String executeWithEcho(String cmd) throws JSchException, IOException {
        StringBuilder output = new StringBuilder();
        int exitStatus = run(cmd, output);
        logger.debug("[{}] {} exited with {}: {}", host, cmd, exitStatus, output);
        return output.toString();
    }

    public void execute(String cmd, boolean flag) throws JSchException, IOException {
        execute(Collections.singletonList(cmd), flag);
    }

    /**
     * Runs the commands in order, each in its own channel, and waits for each to exit. A non-zero exit is
     * logged and the list goes on; every caller passes false for flag, whose meaning the callers don't tell.
     */
    public void execute(List<String> cmds, boolean flag) throws JSchException, IOException {
        for (String cmd : cmds) {
            StringBuilder output = new StringBuilder();
            int exitStatus = run(cmd, output);
            if (exitStatus != 0) {
                logger.warn("[{}] {} exited with {}: {}", host, cmd, exitStatus, output);
            } else {
                logger.debug("[{}] {}: {}", host, cmd, output);
            }
        }
    }

    private int run(String cmd, StringBuilder output) throws JSchException, IOException {
        if (session == null) {
            throw new IOException("Not connected to " + host);
        }
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(cmd);
            channel.setPty(true);
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();
            channel.connect(CONNECT_TIMEOUT_MILLIS);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int answeredUpTo = 0;
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                received.write(buffer, 0, n);
                String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
                // answer each new password prompt (sudo asks on the pty, also after a pipe)
                if (password != null && PASSWORD_PROMPT.matcher(text.substring(answeredUpTo)).matches()) {
                    out.write((password + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    answeredUpTo = text.length();
                }
            }
            while (!channel.isClosed()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for [" + cmd + "]", e);
                }
            }
            output.append(new String(received.toByteArray(), StandardCharsets.UTF_8));
            return channel.getExitStatus();
        } finally {
            channel.disconnect();
        }
    }

    /**
     * SFTP put. The remote path may be a directory (the local file name is kept) or a full file path.
     */
    public boolean copyFileToHost(String localFile, String remotePath) {
        if (session == null) {
            logger.error("Cannot copy {} to {}: not connected", localFile, host);
            return false;
        }
        ChannelSftp sftp = null;
        try {
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(CONNECT_TIMEOUT_MILLIS);
            sftp.put(localFile, remotePath);
            return true;
        } catch (JSchException | SftpException e) {
            logger.error("Cannot copy {} to {}:{}: {}", localFile, host, remotePath, e.getMessage());
            return false;
        } finally {
            if (sftp != null) {
                sftp.disconnect();
            }
        }
    }

    @Override
    public void close() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    /**
     * Answers password and keyboard-interactive prompts with the login password.
     */
    private class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {
        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public boolean promptPassword(String message) {
            return password != null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {
            logger.debug("[{}] {}", host, message);
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                  String[] prompt, boolean[] echo) {
            if (password == null) {
                return null;
            }
            String[] answers = new String[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                answers[i] = password;
            }
            return answers;
        }
    }
}
