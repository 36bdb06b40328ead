/*
 * Guesses a remote host's OS family over SSH: lsb_release output naming Ubuntu or CentOS gives
 * "linux", and anything else, including a failed connection or command, gives "win".
 */
package service.Utilities.disInstaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.SSHWrapper;

public class HostFingerprintUtils {
    private static final Logger logger = LoggerFactory.getLogger(HostFingerprintUtils.class);

    private HostFingerprintUtils(){}


    public static String getOsTypeFromRemoteHost(String host, String user, String password, String ppkFile) {
        SSHWrapper ssh = new SSHWrapper(host, user, password, ppkFile);
        try{
            ssh.connect();
            String echo = ssh.executeWithEcho("lsb_release -ic").toLowerCase();
            if(echo.contains("ubuntu") || echo.contains("centos")){
                return "linux";
            }
            return "win";
        }catch(Exception e){
            return "win";
        }finally {
            // Closed in finally so the session is released on every path; a close failure is only
            // logged and does not change the result.
            try {
                ssh.close();
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }
    }
}
