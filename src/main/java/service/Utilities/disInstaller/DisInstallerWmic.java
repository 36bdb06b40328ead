/*
 * Installs an installer agent on a remote host, choosing a Windows or Linux route from an SSH
 * probe of the host's OS. On Windows it first builds command strings into instance fields, kills
 * leftover setup processes, picks an install folder from the CPU data width and shares the local
 * setup folder. It then either runs the setup directly when the target is this machine, or chains
 * connect, batch copy, batch run, exe copy and install, stopping at the first step that returns
 * false. On Linux it backs up and clears the agent folder over SSH, unpacks the distribution zip
 * there, installs service unit files rendered from local templates and restarts the service,
 * restoring the backup if the backup or copy steps fail. The command fields are shared state, so
 * createAllCommands and setInstallPath32/64 must run before the steps that read them.
 */
package service.Utilities.disInstaller;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.localdisinstallation.LocalDISInstallation;

import tools.nettools.DirectoryShareUtils;
import tools.nettools.HostIPTools;
import tools.nettools.SSHWrapper;
import tools.nettools.processes.RemoteProcessKillerIfc;
import tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc;
import tools.nettools.remoteprocessexecutor.wmi.WmiRemoteProcessExecutorProvider;

/**
 * Command strings live in instance fields and are overwritten on each installDIS call, so one
 * instance cannot serve two hosts at the same time.
 */
public class DisInstallerWmic implements DISInstallerIfc {
	private static final Logger logger = LoggerFactory.getLogger(DisInstallerWmic.class);
	/**
	 * Quoted UNC path of createShare.bat in the target's ADMIN$ Temp folder, set by
	 * createAllCommands.
	 */
	private String runBatToGenerateShare;
	/**
	 * Remote install command that reads the setup from the target's agentShare share, set by
	 * setInstallPath32 or setInstallPath64 with the password in plain text.
	 */
	private String installDisCmdFromShare;
	private String exeFileName;
	/**
	 * Argument string for the connect step: UNC host, quoted password, then /user:name.
	 */
	private String connectToHost;
	private WmiRemoteProcessExecutorProvider wmiRemoteProcessExecutorProvider;
	private final RemoteProcessKillerIfc remoteProcessKiller;
	private final LocalDISInstallation localDaletInstallerService;
	/**
	 * Install command used when the target resolves to this machine; it reads the setup from the
	 * DALET_INSTALLER share instead of agentShare.
	 */
	private String installOnLocalHost;
	private static final String DALET_INSTALLER_SHARED_DIR_NAME = "DALET_INSTALLER";
	private static final String SHARED_FOLDER_NAME = "agentShare";
	private DirectoryShareUtils directoryShareUtils;
	private static final String INSTALL_PATH_32 = "%ProgramFiles%\\dalet\\DaletInstaller";
	/**
	 * The 64-bit case points at the x86 Program Files folder, the 32-bit case at the plain one.
	 */
	private static final String INSTALL_PATH_64 = "%ProgramFiles(x86)%\\dalet\\DaletInstaller";

	@Inject
	public DisInstallerWmic(LocalDISInstallation localDaletInstallerService
			, WmiRemoteProcessExecutorProvider wmiRemoteProcessExecutorProvider
			, RemoteProcessKillerIfc remoteProcessKiller
			, DirectoryShareUtils directoryShareUtils) {
		this.localDaletInstallerService = localDaletInstallerService;
		this.wmiRemoteProcessExecutorProvider = wmiRemoteProcessExecutorProvider;
		this.remoteProcessKiller = remoteProcessKiller;
		// Cached once for the remote command; the local-host command calls getInstallFileName
		// again instead.
		exeFileName = localDaletInstallerService.getInstallFileName();
		this.directoryShareUtils= directoryShareUtils;
	}

	@Override
	public void installDIS(String hostName, String userName, String password, boolean withCredential)
			throws IOException, FailedInstallingDisException {

		// Any SSH failure yields "win", so a host that cannot be reached over SSH is handled on
		// the Windows route.
		String osType = HostFingerprintUtils.getOsTypeFromRemoteHost(hostName, userName, password, "DaletKey.ppk");
		if(osType.equals("win")) {
			RemoteProcessExecuterIfc remoteProcessExecutor = wmiRemoteProcessExecutorProvider.get();

			// Must run before connectToHost and executeBatchOnHost, which read the fields it sets.
			createAllCommands(hostName, userName, password);
			// Kills remote processes matching the setup name pattern before a new setup starts;
			// failures are only logged at debug level.
			stopZombieSetups(hostName, userName, password);

			// Only output containing DataWidth=32 selects 32-bit; any other output, including an
			// empty one after a failed query, selects the 64-bit path.
			if (checkIsWindows32BitOnHost(hostName, userName, password)) {
				setInstallPath32(hostName, password, userName, withCredential);
			} else //Windows 64 bit
			{
				setInstallPath64(hostName, password, userName, withCredential);
			}

			// Failures here only log a warning, so installation continues even if the share could
			// not be created.
			shareInstallerSetup();

			HostIPTools hostIPTools = new HostIPTools();
			String hostIP = hostIPTools.getHostIP(hostName);
			// For this machine the setup runs straight from the local share, skipping the WMI
			// connect and copy steps, and the result of start is not checked.
			if (hostIPTools.isLocalHost(hostIP)) {
				remoteProcessExecutor.executeCommand(installOnLocalHost).onHostName(hostName).start();
			} else if (connectToHost() // First we connect to host
					&& copyBatchToHost(hostName)
					&& executeBatchOnHost(hostName, userName, password)
					&& copyExeToHost(hostName)
					&& installExe(hostName, userName, password)) {
				logger.info("Dalet Installer Agent installed SUCCESSFULLY");
			} else {
				logger.error("FAILED to install Dalet Installer Agent");
			}
		}
		else if(osType.equals("linux")) {
			String ppkFile = "DaletKey.ppk";
			// Both the backup/clear step and the zip copy must succeed; either failing sends
			// control to the restore branch.
			if(preInstallActions(hostName, userName, password,ppkFile)
					&& copyZipFileDisToHost(hostName, userName, password, ppkFile)) {
				// The backup is dropped only after a successful copy, and a failed service start
				// does not undo the install.
				removeDisBackupDir(hostName, userName, password,ppkFile);
				logger.info("Dalet Installer Agent installed SUCCESSFULLY");
				if(startDisOnHostAfterUpdate(hostName, userName, password,ppkFile)){
					logger.info("Dalet Installer Agent was started after UPDATE SUCCESSFULLY");
				}else{
					logger.info("Couldn't start Dalet Installer Agent after UPDATE automatically");
				}

			}else{
				logger.error("FAILED to install Dalet Installer Agent on Linux Host {}", hostName);
				if(restoreDisPreviousVersion(hostName, userName, password,ppkFile)){
					logger.info("Previous version of Dalet Installer Agent was restored!");
				}else{
					logger.info("Couldn't restore a previous version of Dalet Installer Agent!");
				}
			}
		}
	}
	/**
	 * Creates the agent folders, copies the current agent into dis-agent-backup, then deletes
	 * every file in dis-agent except dis.properties so that configuration survives the update.
	 * Returns true whenever execute returns without an exception.
	 */
	private boolean preInstallActions(String host, String user, String password, String ppkFile){

		try(SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile)) {
			List<String> commands = new ArrayList<>();
			//backup dis agent
			commands.add("sudo mkdir -p /mnt/dis-win-repo");
			commands.add("sudo mkdir -p /usr/share/dalet");
			commands.add("sudo mkdir -p /usr/share/dalet/dis-agent");
			commands.add("sudo mkdir -p /usr/share/dalet/dis-repo");

			commands.add("sudo mkdir -p /usr/share/dalet/dis-agent-backup");
			commands.add("sudo cp -R /usr/share/dalet/dis-agent/* /usr/share/dalet/dis-agent-backup/");

			commands.add("sudo chmod +777 /usr/share/dalet/dis-agent/");
			// The !(dis.properties) pattern needs extglob, so it runs in its own bash with the
			// option switched on.
			commands.add("sudo bash -O extglob -c 'cd /usr/share/dalet/dis-agent/ && rm -- !(dis.properties)'");
			ssh.connect();
			ssh.execute(commands, false);
			return true;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Copies the first matching zip from the working directory into dis-agent, unpacks it in place
	 * and deletes the remote zip. Returns false when no zip is found, the copy reports false, or
	 * any exception occurs.
	 */
	private boolean copyZipFileDisToHost(String host, String user, String password,String ppkFile) {
		try(SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile)) {
			String targetZipFile = getDisDistributionZipFileName();
			// An empty name means no daletInstaller_*.zip was found locally.
			if(targetZipFile.length()>0) {
				ssh.connect();
				boolean zipIsCopiedOnRemoteHost = ssh.copyFileToHost(targetZipFile, "/usr/share/dalet/dis-agent");
				if(zipIsCopiedOnRemoteHost){
					//unpack it and delete from remote host
					List<String> commands = new ArrayList<>();
					// -o overwrites existing files without prompting and -q suppresses the
					// listing.
					commands.add(String.format("sudo unzip -oq /usr/share/dalet/dis-agent/%s -d /usr/share/dalet/dis-agent", targetZipFile));
					commands.add(String.format("sudo rm /usr/share/dalet/dis-agent/%s", targetZipFile));
					ssh.execute(commands,false);
					return true;
				}
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return false;
	}

	private String getDisDistributionZipFileName(){
		// Searches the JVM working directory; File.list gives no order, so with several matching
		// zips any one of them may be picked.
		String[] files = new File(System.getProperty("user.dir")).list(new DisZipFilter("daletInstaller_", ".zip"));
		if(files!=null && files.length>0){
			return files[0];
		}
		return "";
	}

	/**
	 * Accepts names with both the prefix and the suffix, e.g. daletInstaller_x.zip matches while
	 * daletInstaller_x.tar does not.
	 */
	private class DisZipFilter implements FilenameFilter{
		private String prefix;
		private String postfix;
		DisZipFilter(String prefix, String postfix){
			this.prefix = prefix;
			this.postfix =postfix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(prefix) && name.endsWith(postfix);
		}
	}

	/**
	 * Resolves the host's IP, renders unit files for dis-service and ds-service, copies init
	 * scripts and units through /tmp into /etc, reloads systemd and restarts only dis-service.
	 * Returns false if the dis-service unit cannot be rendered (nothing is copied) or on any
	 * exception; the ds-service unit is optional.
	 */
	private boolean startDisOnHostAfterUpdate(String host, String user, String password, String ppkFile){
		try {
			String hostIPAddress = InetAddress.getByName(host).getHostAddress();
			String disLocalServiceFileName = createDisServiceServiceFileFromTemplateFile(hostIPAddress, user);
			String daletServiceLocalServiceFileName = createDSServiceServiceFileFromTemplateFile(hostIPAddress, user);
			if (disLocalServiceFileName!= null) {//copy dis-service file to
				// remote host
				try (SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile)) {
					ssh.connect();
					// The init scripts dis-service and ds-service are read from the local working
					// directory.
					ssh.copyFileToHost("dis-service", "/tmp");
					ssh.copyFileToHost(disLocalServiceFileName, "/tmp/dis-service.service");

					ssh.copyFileToHost("ds-service", "/tmp");
					if (daletServiceLocalServiceFileName != null) {
						ssh.copyFileToHost(daletServiceLocalServiceFileName, "/tmp/ds-service.service");
					}

					List<String> commands = new ArrayList<>();
					// Piping yes answers any overwrite prompt from cp.
					commands.add("yes| sudo cp  /tmp/dis-service /etc/init.d");
					commands.add("yes| sudo cp  /tmp/dis-service.service /etc/systemd/system/dis-service.service");

					commands.add("yes| sudo cp  /tmp/ds-service /etc/init.d");
					commands.add("yes| sudo cp  /tmp/ds-service.service /etc/systemd/system/ds-service.service");

					// daemon-reload makes systemd read the replaced unit files before the restart.
					commands.add("sudo systemctl daemon-reload");
					commands.add("sudo systemctl restart dis-service");
					ssh.execute(commands, false);
					// Rendered files are deleted only after the remote commands ran; on an
					// exception they stay in the working directory.
					removeLocalServiceServiceFile(disLocalServiceFileName);
					if (daletServiceLocalServiceFileName != null) {
						removeLocalServiceServiceFile(daletServiceLocalServiceFileName);
					}
					return true;
				}
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return false;
	}


	private void removeLocalServiceServiceFile(String fileName) {
		File f = new File(fileName);
		if(f.exists() && f.isFile()){
			try {
				Files.delete(f.toPath());
			}catch (IOException e) {
				logger.error(e.getMessage(),e);
			}
		}
	}

	/**
	 * Reads the template from the working directory, fills the host IP and user placeholders, and
	 * writes the result under a nanoTime-suffixed name so repeated runs get distinct files.
	 * Returns the bare file name, relative to the working directory, or null on an I/O error.
	 */
	private String createDisServiceServiceFileFromTemplateFile(String hostIPAddress, String user) {
		try {
			Path source = Paths.get("dis-service.service.template");
			Charset charset = StandardCharsets.UTF_8;
			String content = new String(Files.readAllBytes(source), charset);
			content = content.replaceAll("<%host-ip-address%>", hostIPAddress);
			content = content.replaceAll("<%host-user%>", user);
			Path target = Paths.get("dis-service.service_" + System.nanoTime());
			Files.write(target, content.getBytes(charset));
			return target.getFileName().toString();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return null;
	}
	/**
	 * Same rendering for the ds-service template; a null result only skips copying that unit.
	 */
	private String createDSServiceServiceFileFromTemplateFile(String hostIPAddress, String user) {
		try {
			Path source = Paths.get("ds-service.service.template");
			Charset charset = StandardCharsets.UTF_8;
			String content = new String(Files.readAllBytes(source), charset);
			content = content.replaceAll("<%host-ip-address%>", hostIPAddress);
			content = content.replaceAll("<%host-user%>", user);
			Path target = Paths.get("ds-service.service_" + System.nanoTime());
			Files.write(target, content.getBytes(charset));
			return target.getFileName().toString();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Empties dis-agent, copies the backup back and then deletes the backup in a second SSH
	 * session; returns true whenever the commands are sent without an exception.
	 */
	private boolean restoreDisPreviousVersion(String host, String user, String password,String ppkFile){
		try(SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile)) {
			ssh.connect();
			List<String> commands = new ArrayList<>();
			// -f keeps rm from failing when the folder is already empty.
			commands.add("sudo rm -f -r /usr/share/dalet/dis-agent/*");
			commands.add("sudo cp -R /usr/share/dalet/dis-agent-backup/* /usr/share/dalet/dis-agent/");
			ssh.execute(commands, false);
			removeDisBackupDir(host, user, password,ppkFile);
			return true;

		}catch(Exception e){
			logger.error(e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Uses its own SSH session; failures are only logged, so callers go on as if the backup was
	 * removed.
	 */
	private void removeDisBackupDir(String host, String user, String password,String ppkFile) {
		try (SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile)) {
			ssh.connect();
			ssh.execute("sudo rm -rf /usr/share/dalet/dis-agent-backup",false);
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * Without credentials, user name and password become empty strings, so the switches are still
	 * passed but with empty values.
	 */
	private void setInstallPath64(String hostName, String password, String userName, boolean withCredential) {
		if(!withCredential){
			userName = "";
			password = "";
		}
		// E.g. host srv, exe setup.exe, user u, password p gives "\\srv\agentShare\setup.exe
		// /userName u /password "p" /S /D=%ProgramFiles(x86)%\dalet\DaletInstaller" with the whole
		// line wrapped in outer quotes.
		installDisCmdFromShare = String.format(
				"\"\\\\%s\\%s" +
						"\\%s /userName %s /password \"%s\" /S /D=%s\"",
				hostName, SHARED_FOLDER_NAME,
				exeFileName,
				userName,
				password,
				INSTALL_PATH_64);
		// mask password with asterisks only for logging - DO NOT change installDisCmdFromShare variable!
		String logMessageWithHiddenPassword = hidePasswordFromMessage(installDisCmdFromShare);
		logger.debug("The installation command is on remote for 64 {}", logMessageWithHiddenPassword);

		// Unlike the remote command, this one has no outer quotes and reads from the
		// DALET_INSTALLER share.
		installOnLocalHost = String.format(
				"\\\\%s\\%s" +
						"\\%s /userName %s /password \"%s\" /S " +
						"/D=%s",
				hostName, DALET_INSTALLER_SHARED_DIR_NAME,
				localDaletInstallerService.getInstallFileName(),
				userName,
				password,
				INSTALL_PATH_64);
		// mask password with asterisks only for logging - DO NOT change installOnLocalHost variable!
		logMessageWithHiddenPassword = hidePasswordFromMessage(installOnLocalHost);
		logger.debug("The installation command is on local for 64 {}", logMessageWithHiddenPassword);
	}

	/**
	 * Same as setInstallPath64 except for INSTALL_PATH_32 and the log text.
	 */
	private void setInstallPath32(String hostName, String password, String userName, boolean withCredential) {
		if(!withCredential){
			userName = "";
			password = "";
		}
		installDisCmdFromShare = String.format(
				"\"\\\\%s\\%s" +
						"\\%s /userName %s /password \"%s\" /S /D=%s\"",
				hostName, SHARED_FOLDER_NAME,
				exeFileName,
				userName,
				password,
				INSTALL_PATH_32);
		// mask password with asterisks only for logging - DO NOT change installDisCmdFromShare variable!
		String logMessageWithHiddenPassword = hidePasswordFromMessage(installDisCmdFromShare);
		logger.debug("The installation command on remote is for 32 {}", logMessageWithHiddenPassword);

		installOnLocalHost = String.format(
				"\\\\%s\\%s" +
						"\\%s /userName %s /password \"%s\" /S " +
						"/D=%s",
				hostName, DALET_INSTALLER_SHARED_DIR_NAME,
				localDaletInstallerService.getInstallFileName(),
				userName,
				password,
				INSTALL_PATH_32);
		// mask password with asterisks only for logging - DO NOT change installOnLocalHost variable!
		logMessageWithHiddenPassword = hidePasswordFromMessage(installOnLocalHost);
		logger.debug("The installation command is on local for 32 {}", logMessageWithHiddenPassword);
	}

	/**
	 * Masking password in installation command for logging.
	 * Do not use it when running installation commands.
	 * 
	 * @param message command with password in plain text
	 * @return command with password masked with asterisks
	 */
	public static String hidePasswordFromMessage(String message) {
		// Matches "password", case-insensitive, plus optional whitespace and the following run of
		// non-whitespace, e.g. /password "p" /S becomes /password ***** /S, and an empty /password
		// "" is masked the same way.
		Pattern p = Pattern.compile("password(\\s+)?[^\\s]+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(message);
		return m.replaceAll("password *****");
	}

	private boolean checkIsWindows32BitOnHost(String hostName, String userName, String password ) {
		String outPut = getRemoteHostCPUDataWidth(hostName,  userName,  password);
		/*
		 * 32 Bit Os return DataWidth="32"
		 */
		return outPut.contains("DataWidth=32");
	}

	/**
	 * Switches the executor into OS-bit mode so the "DataWidth" command is run as a CPU width
	 * query, then clears the flag on both the success and failure paths. Returns whatever output
	 * the executor holds, even after a failed start.
	 */
	public String getRemoteHostCPUDataWidth(String hostName, String userName, String password) {
		RemoteProcessExecuterIfc remoteProcessExecutor = wmiRemoteProcessExecutorProvider.get();
		remoteProcessExecutor.setCheckOsBitCommand(true);
		try {
			String checkWindowsBit = "DataWidth";
			remoteProcessExecutor.executeCommand(checkWindowsBit).onHostName(hostName)
					.withCredentials(userName, password).start();
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Failed to read the CPU data width of host {}: {}", hostName, e.getMessage(), e);
			remoteProcessExecutor.setCheckOsBitCommand(false);
		}
		remoteProcessExecutor.setCheckOsBitCommand(false);
		return remoteProcessExecutor.getOutput();	
	}

	/**
	 * Sets connect mode only around start; the finally block clears it whether start succeeds or
	 * throws.
	 */
	private boolean connectToHost() {
		RemoteProcessExecuterIfc remoteProcessExecutor = wmiRemoteProcessExecutorProvider.get();
		remoteProcessExecutor.setIsConnectToHostCommand(true);
		boolean res;
		try {
			// No host name or credentials are set here because the connectToHost string already
			// carries them.
			res = remoteProcessExecutor.executeCommand(connectToHost).start();
		} catch (IOException e) {
			logger.error("Failed to connect remote machine " + e.toString(), e);
			res = false;
		} finally {
			remoteProcessExecutor.setIsConnectToHostCommand(false);
		}
		return res;
	}

	/**
	 * Waits up to about 15 seconds for agentShare to appear but runs the install command even if
	 * it never does; returns start's result, or false on IOException.
	 */
	private boolean installExe(String hostName, String userName, String password) {
		RemoteProcessExecuterIfc remoteProcessExecutor = wmiRemoteProcessExecutorProvider.get();
		boolean res;
		checkIfFolderExist(hostName);
		try {
			res = remoteProcessExecutor
					.executeCommand(installDisCmdFromShare)
					.onHostName(hostName)
					.withCredentials(userName, password)
					.start();
		} catch (IOException e) {
			logger.error("Failed to run exe on remote machine " + e.toString(), e);
			res = false;
		}
		return res;
	}

	/**
	 * Checks whether the setup file is reachable through the local DALET_INSTALLER share; if not,
	 * removes any existing share of that name and shares the setup folder again.
	 */
	private void shareInstallerSetup() {
		try {
			File file = new File("\\\\" + LocalHostAddressHelper.getInstance().getPublishOrHostName()+ "\\" + DALET_INSTALLER_SHARED_DIR_NAME,
					localDaletInstallerService.getInstallFileName());
			if (!file.exists()) {
				directoryShareUtils.unShareDirIfExists(DALET_INSTALLER_SHARED_DIR_NAME);
				File setupDir = new File(localDaletInstallerService.getInstallFilePath());
				directoryShareUtils.shareDir(setupDir, DALET_INSTALLER_SHARED_DIR_NAME);
			}
		} catch (Exception e) {
			logger.warn("Could not share {}. Error message: {}", localDaletInstallerService.getInstallFilePath(), e.getMessage());
		}
	}

	/**
	 * Copies the setup from the local DALET_INSTALLER share to the target's agentShare with
	 * FileChannel transfers, after waiting for the target share. Returns true once all bytes are
	 * transferred, false on name lookup or I/O errors.
	 */
	private boolean copyExeToHost(String hostName) {
		checkIfFolderExist(hostName);
		File source;
		try {
			source = new File("\\\\" + LocalHostAddressHelper.getInstance().getPublishOrHostName()+ "\\" + DALET_INSTALLER_SHARED_DIR_NAME, localDaletInstallerService.getInstallFileName());
		} catch (UnknownHostException e) {
			logger.error("Cant copy exe to Host: ", e);
			return false;
		}
		File target = new File("\\\\" + hostName + "\\" + SHARED_FOLDER_NAME + "\\", localDaletInstallerService.getInstallFileName());
		try (FileChannel inChannel = new FileInputStream(source).getChannel();
				FileChannel outChannel = new FileOutputStream(target).getChannel()) {
			long maxCount = source.length();
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				// transferTo may move fewer bytes than asked, so position and the remaining count
				// advance by what was actually moved, e.g. for 10 MB a first call of 8 MB leaves
				// position 8 MB and maxCount 2 MB.
				long count = inChannel.transferTo(position, maxCount, outChannel);

				if (count > 0) {
					position += count;
					maxCount -= count;
				}
			}

			return true;
		} catch (UnknownHostException e) { // get host name failed
			logger.error("Failed to get exe file name from localhost " + e.toString(), e);
			return false;
		} catch (IOException e) { // copy failed
			logger.error("Failed to copy exe file to host machine " + e.toString(), e);
			return false;
		}
	}

	private boolean executeBatchOnHost(String hostName, String userName, String password) {
		// 1000 * 60 * 10 = 600,000 ms, a 10-minute limit for the batch that creates the share.
		long TIME_OUT_FOR_CREATE_SHARE = 1000 * 60 * 10;
		RemoteProcessExecuterIfc remoteProcessExecutor = wmiRemoteProcessExecutorProvider.get();
		boolean res;
		// Waits for the copied batch to be visible, then runs it even if the wait ran out.
		checkIfBatchFileExist(hostName);
		try {

			res = remoteProcessExecutor
					.executeCommand(runBatToGenerateShare)
					.onHostName(hostName)
					.withCredentials(userName, password)
					.withTimeOut(TIME_OUT_FOR_CREATE_SHARE)
					.start();
		} catch (IOException e) {
			logger.error("Failed to run createShare.bat on remote machine {} the command is: {}", e.getMessage(), runBatToGenerateShare, e);
			res = false;
		}
		return res;
	}

	/**
	 * Polls up to 5 times, 3 seconds apart (about 15 seconds), then returns with no result; an
	 * interrupt restores the flag and ends the wait early.
	 */
	private void checkIfBatchFileExist(String hostName) {
		File createShareBat = new File("\\\\" + hostName + "\\Admin$\\" + "Temp" + "\\createShare.bat");
		int attempts = 0;

		while (!createShareBat.exists() && attempts < 5) {
			try {
				Thread.sleep(3000);
				attempts++;
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Same polling as checkIfBatchFileExist, for the agentShare share that createShare.bat sets
	 * up.
	 */
	private void checkIfFolderExist(String hostName) {
		File agentShare = new File("\\\\" + hostName + "\\" + SHARED_FOLDER_NAME);
		int attempts = 0;

		while (!agentShare.exists() && attempts < 5) {
			try {
				Thread.sleep(3000);
				attempts++;
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				break;
			}

		}

	}

	/**
	 * Copies createShare.bat from the working directory to the target's ADMIN$\Temp; returns false
	 * on an I/O error.
	 */
	private boolean copyBatchToHost(String hostName) {
		boolean res = true;
		File source = new File("createShare.bat");
		File target = new File("\\\\" + hostName + "\\" + "Admin$\\" + "Temp" + "\\createShare.bat");
		try {
			FileUtils.copyFile(source, target);
		}
		catch (IOException e) { 
			logger.error("Failed to copy batch file to host machine " + e.toString(), e);
			res = false;
		}

		return res;

	}

	private void createAllCommands(String hostName,String userName, String password) {
		runBatToGenerateShare =
				"\"\\\\" + hostName + "\\ADMIN$\\" + "Temp\\createShare.bat\"";
		connectToHost = "\\\\" + hostName + " \"" + password + "\" "
				+ "/user:" + userName;
	}
	private void stopZombieSetups(String hostName,String userName, String password) {
		try {
			remoteProcessKiller.killRemoteProcess(
					"daletInstaller_*",
					hostName,
					getUserNameFromDomainUserName(userName),
					getDomainFromDomainUserName(userName),
					password);
		} catch (IOException e) {
			logger.debug(e.getMessage());
		}
	}
	
	private String getDomainFromDomainUserName(String userName) {
		int i = userName.indexOf('\\');
		if (i == -1)
			return "";
		else
			return userName.substring(0, i);
	}

	private String getUserNameFromDomainUserName(String userName) {
		int i = userName.indexOf('\\');
		return userName.substring(i + 1);
	}

}
