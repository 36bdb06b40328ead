package service.Utilities.disInstaller;

import java.io.IOException;

/**
 * Install or update a DIS in a remote host.
 */
public interface DISInstallerIfc {
  /**
   * Install or update a DIS in a remote host.
   * @param remoteHostName Host name of the remote host to update/install DIS
   * @param userName user name with administrative privileges to log into the remote host
   * @param password password used for the remote host.
   * @param userEntryCredentials whether the user entered credentials are used
   * @throws IOException when something fails during ssh/file copying or process running
   * @throws FailedInstallingDisException when installing the DIS fails
   */
  void installDIS(String remoteHostName, String userName, String password, boolean userEntryCredentials) throws IOException, FailedInstallingDisException;
}
