package service.Utilities.disInstaller;

import service.conf.HostInformation;

/**
 * A builder class that create an Instance of {@link DISInstallerIfc}
 */
public interface DISInstallerBuilderIfc {
  /**
   * Creates an installer for the host described by hostInfo.
   */
  DISInstallerIfc build(HostInformation hostInfo);
}
