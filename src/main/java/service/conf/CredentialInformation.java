/*
 * Holds credentials at three levels: default users, per-domain entries and per-machine entries.
 * Domain and machine lookups are plain map gets with the keys these methods build. defaultUserName
 * and defaultPassword are filled only from older XML, and readResolve turns them into default
 * users when the newer list is absent.
 */
package service.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.credentials.CouldNotDecryptTextException;
import tools.credentials.TextEncryptor;
import tools.credentials.UserCredentials;

/**
 * DTO that holds credential information.
 *
 */
public class CredentialInformation {

    private static final Logger logger = LoggerFactory.getLogger(CredentialInformation.class);
    
    /**
     * Legacy fields; nothing in this class sets them, so only deserialized old files give them
     * values.
     */
    String defaultUserName;
    String defaultPassword;
    List<UserCredentials> defaultUsers = new ArrayList<UserCredentials>();
    
    Map<String, DomainCredential> domainCredentials;
    Map<String, MachineCredential> machineCredentials;
    
    public CredentialInformation(List<UserCredentials> defaultUsers,
                                 Map<String, DomainCredential> domainCredentials,
                                 Map<String, MachineCredential> machineCredentials) {
        this.defaultUsers = defaultUsers;
        this.domainCredentials = domainCredentials;
        this.machineCredentials = machineCredentials;
    }
    
    public void addDomainCredential(DomainCredential cred) {
        domainCredentials.put(cred.getDomainName(), cred);
    }
    
    public DomainCredential getDomainCredential(String domainName) {
        // Keyed by the DomainCredential's own domain name, as stored by addDomainCredential.
        return domainCredentials.get(domainName);
    }
    
    public void addMachineCredential(MachineCredential cred) {
         // Machine "srv1" in domain "corp" is stored as "srv1.corp". Get and remove build the same
         // key, and a second credential for the same pair replaces the first.
         machineCredentials.put(cred.getMachineName()+"."+cred.getDomainName(), cred);
    }
    
    public MachineCredential getMachineCredential(String machineName, String domainName) {
        return machineCredentials.get(machineName+"."+domainName);
    }
    
    public void removeMachineCredential(String machineName, String domainName) {
         machineCredentials.remove(machineName+"."+domainName);
    }
    
    public Map<String, DomainCredential> getDomainCredentials(){
    	return domainCredentials;
    }
    
    public void setDomainCredentials(Map<String, DomainCredential> domainCredentials){
    	this.domainCredentials = domainCredentials;
    }
    
    public Map<String, MachineCredential> getMachineCredentials(){
    	return machineCredentials;
    }
    
    public void setMachineCredentials(Map<String, MachineCredential> machineCredentials){
    	this.machineCredentials = machineCredentials;
    }
    
    public List<UserCredentials> getDefaultUsers() {
        return defaultUsers;
    }
    
    public void setDefaultUsers(List<UserCredentials> defaultUsers) {
        this.defaultUsers = defaultUsers;
    }
    
    @Deprecated
    public String getDefaultPassword() {
        String password = "";

        try {
            password = TextEncryptor.getInstance().DecryptText(defaultPassword);
        } catch (CouldNotDecryptTextException e) {
            logger.error("Could not decrypt password , no password will be returned", e);
        }

        return password;
    }
    

    
    /**
     * Called after all the fields of the object are initialized.
     */
    private CredentialInformation readResolve() {
        // Per the log text, this is null when the XML has no defaultUsers element. It is then
        // rebuilt as one ADMIN and one SERVICE user sharing the legacy name and decrypted
        // password; that password is "" if decryption failed.
        if (defaultUsers == null) {
            logger.debug("The loaded configuration does not contain \"defaultUsers\" xml tag, therefore it should be added manually.");
            UserCredentials adminUserCredentials = new UserCredentials(this.defaultUserName,this.getDefaultPassword(), UserCredentials.Role.ADMIN);
            UserCredentials serviceUserCredentials = new UserCredentials(this.defaultUserName,this.getDefaultPassword(), UserCredentials.Role.SERVICE);
            defaultUsers = new ArrayList<UserCredentials>();
            defaultUsers.add(adminUserCredentials);
            defaultUsers.add(serviceUserCredentials);
        }
        // Returning this keeps the deserialized instance, now with defaultUsers filled.
        return this;
    }
}
