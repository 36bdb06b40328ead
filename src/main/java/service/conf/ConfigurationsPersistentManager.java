/*
 * Reads and writes Configurations as XStream XML in an injected file, and separately tests whether
 * credentials can log in to a host. save puts a version comment on the first line of the XML. load
 * reads that line to choose between the current serializer and a compatibility one that maps the
 * older site class and field names onto GroupInformation. When the persistent file itself was read
 * in the old format, load rewrites it in the current format. Both serializers accept only
 * whitelisted types, and a failed load of the persistent file renames it to a timestamped backup
 * before rethrowing.
 */
package service.conf;

import com.google.inject.Inject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.disInstaller.DisInstallerWmic;
import service.Utilities.disInstaller.HostFingerprintUtils;
import service.guicemodule.annotations.PersistentFile;

import tools.credentials.UserCredentials;
import tools.nettools.HostIPTools;
import tools.nettools.SSHWrapper;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/*
 * helper class for reading and writing configuration files.
 * also handles configuration changes from older versions (backward configuration)
 */
public class ConfigurationsPersistentManager
{
	private XStream serializer;
	private File persistentFile;

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationsPersistentManager.class);

	@Inject
	public ConfigurationsPersistentManager(@PersistentFile File persistentFile)
	{
		this.serializer = createSerializer();
		this.persistentFile = persistentFile;
	}
	
	
	/**
	 * Detects the host's OS with the given credentials and key file. On "win" it succeeds when a
	 * remote WMI query for CPU data width returns text containing "datawidth" (any case). On
	 * "linux" it succeeds when an SSH connection opens and closes. Any other OS type gives false,
	 * and any exception, including one from a null OS type, is logged and gives false.
	 */
	boolean userCanLogin(UserCredentials user, String machineName){
		try {
			String osType = HostFingerprintUtils.getOsTypeFromRemoteHost(machineName, user.getName(), user.getDecryptedPassword(), "DaletKey.ppk");
		
			if(osType.equals("win"))
			{
				HostIPTools hostIPTools = new HostIPTools();
			
				// test connectivity
				DisInstallerWmic disInstallerWmic = GlobalInjector.getInstance().getInjector().getInstance(DisInstallerWmic.class);
				String result = disInstallerWmic.getRemoteHostCPUDataWidth(hostIPTools.getHostIP(machineName),
						user.getName(), user.getDecryptedPassword());
				
				if (result != null && result.toLowerCase().contains("datawidth")) {
					return true;
				}
				return false;
			}
			if(!osType.equals("linux"))
			{
				return false;
			}
			
			SSHWrapper ssh =  new SSHWrapper(machineName, user.getName(), user.getDecryptedPassword(), "DaletKey.ppk");
			ssh.connect();
			ssh.close();
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	
	/**
	 * Performs a Windows logon; an identity that is returned is disposed before returning true. On
	 * an exception its text is appended to sb, so sb must be non-null for that path.
	 */
	public static boolean checkUserPassword(String user, String password, StringBuilder sb)
	{
		try
		{
			IWindowsAuthProvider prov = new WindowsAuthProviderImpl();
			IWindowsIdentity identity = prov.logonUser(user, password);
			if (identity == null)
			{
				return false;
			}

			logger.debug("User identity: " + identity.getFqn());
			identity.dispose();
			return true;
		}
		catch (Exception ex)
		{
			sb.append(ex);
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}

	private static void configurePermissions(XStream xstream) {
		// NONE clears all permissions first, so only the types allowed below can be deserialized:
		// nulls, primitives, arrays, any Collection or Map, String, File, Date, and classes under
		// the service and tools packages.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, File.class, Date.class });
		xstream.allowTypesByWildcard(new String[] { "service.**", "tools.**" });
	}

	private XStream createSerializer() {
		XStream xstream = new XStream(new DomDriver());
		configurePermissions(xstream);

		xstream.processAnnotations(GroupInformation.class);

		xstream.alias("configuration", Configurations.class);
		xstream.alias("group", GroupInformation.class);
		xstream.alias("host", HostInformation.class);
		xstream.alias("UserCredentials", UserCredentials.class);
		xstream.alias("DomainCredential", DomainCredential.class);
		xstream.alias("MachineCredential", MachineCredential.class);
		return xstream;
	}
	
	/**
	 * For supporting configuration from older versions
	 */
	private XStream createBackwardCompatibleSerializer() {
		XStream xstream = new XStream(new DomDriver());
		configurePermissions(xstream);

		// Old files name groups by the fully qualified SiteInformation class and the group name
		// field "siteName"; both are mapped onto GroupInformation here.
		xstream.alias("service.conf.SiteInformation", GroupInformation.class);
		xstream.aliasField("siteName", GroupInformation.class, "groupName");
		xstream.processAnnotations(GroupInformation.class);

		return xstream;
	}
	
	
	public void save(Configurations configurations) throws IOException
	{
		logger.debug("ConfigurationsPersistentManager.save to file " + persistentFile.getAbsolutePath());

		// Produces a first line such as "<!-- version = 1 -->", which extractVersion later reads
		// back.
		String versionComment = String.format("<!-- version = %s -->%n", configurations.getVersion());
		XStream newSerializer = createSerializer();
		// A fresh serializer in NO_REFERENCES mode writes shared objects out in full at each
		// occurrence instead of as XStream references.
		newSerializer.setMode(XStream.NO_REFERENCES);
		String xml = newSerializer.toXML(configurations);
		FileUtils.writeStringToFile(persistentFile, versionComment + xml);
		logger.debug(String.format("After save: %s %s %s", configurations.getManagedSites().toString(),
				configurations.getAllManagedHosts().toString(), persistentFile.getAbsolutePath()));
	}

	public Configurations load() throws IOException {
		logger.debug("ConfigurationsPersistentManager.load from file " + persistentFile.getAbsolutePath());
		Configurations configurations = load(persistentFile);
		logger.debug(String.format("After load: %s %s", configurations.getManagedSites().toString(),
				configurations.getAllManagedHosts().toString()));

		return configurations;
	}
	
	public Configurations load(File file) throws IOException
	{
		Configurations res = null;
		String xml = FileUtils.readFileToString(file);

		try
		{
			// -1 means no version line was found, which marks the old format.
			long confVersion = extractVersion(xml);
			if (confVersion == -1)
			{
				logger.info("Version number not found. Trying to load a configuration as deprecated version.");
				res = loadBackwardCompatibleConfiguration(xml);
				
				// persist the persistent file in the current file structure
				if(file == persistentFile)
					save(res);
			}
			else
			{
				res = (Configurations)serializer.fromXML(xml);
			}
		}
		catch (Exception e)
		{
			  // Any failure, a conversion failure too, of the persistent file itself moves it aside
			  // with a timestamped ".bak" name before rethrowing.
			  if (file == persistentFile && this.persistentFile.isFile())
	          {
				  // The pattern "dd_MM_yyyy HH-mm" plus ".bak" is appended straight after the full
				  // file name with no separator. The rename's success is only logged.
				  logger.debug("create backup for registered host file:" + this.persistentFile.renameTo(new File(persistentFile.getAbsolutePath() + new SimpleDateFormat("dd_MM_yyyy HH-mm").format(new Date()) +".bak"))); 
	          }
			  throw new IOException(e);
		}
		
		return res;
	}

	private Configurations loadBackwardCompatibleConfiguration(String xml)
	{
		XStream compatibilitySerializer = createBackwardCompatibleSerializer();
		return (Configurations)compatibilitySerializer.fromXML(xml);
	}

	private long extractVersion(String xml)
	{
		// Reads only the first line and strips every character except digits and dots, so "<!--
		// version = 1 -->" becomes "1". An empty text (null line) or a value such as "1.2" fails
		// to parse, is logged at debug and leaves -1.
		long configVersion = -1;
		try
		{
			StringReader isr = new StringReader(xml);
			BufferedReader bufReader = new BufferedReader(isr);
			String versionStr = bufReader.readLine();
			if (versionStr.startsWith("<!-- version = "))
			{
				versionStr = versionStr.replaceAll("[^\\d.]", "");
				configVersion = Long.parseLong(versionStr);
			}
		}
		catch(Exception e) 
		{
			logger.debug(e.getMessage());
		}

		return configVersion;
	}
	
	public File getPersistentFile()
	{
		return persistentFile;
	}
}
