/*
 * Checks how ConfigurationsPersistentManager writes and reads the configuration file. The tests
 * cover a save-and-load round trip, conversion of a file without the version header from the older
 * format, failure when importing a file that is not a configuration, and moving aside a persistent
 * file that does not convert. Each test works only on files inside its own temporary folder.
 */
package service.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.credentials.TextEncryptor;
import tools.credentials.UserCredentials;
import tools.credentials.UserCredentials.Role;

class ConfigurationsPersistentManagerTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so the ".bak" count in
     * the last test sees only that test's files.
     */
    @TempDir
    Path folder;

    @Test
    void savedFileHasTheVersionHeaderAndLoadsBack() throws Throwable {
        File file = folder.resolve("registeredHosts.xml").toFile();
        Configurations conf = new Configurations();
        conf.addManagedSite(new GroupInformation("North"));
        conf.addGroup("Racks", new String[]{"North"});
        // The host is placed under site North and under the group Racks inside it, so the reload
        // must keep the nested group path.
        conf.addManagedHost(new HostInformation("HOST1.SITE.TEST", "SITE.TEST", "HOST"), new String[]{"North", "Racks"});
        conf.getCredentials().addMachineCredential(new MachineCredential("HOST1.SITE.TEST", "SITE.TEST", new UserCredentials("host-admin", "h", Role.ADMIN)));
        ConfigurationsPersistentManager manager = new ConfigurationsPersistentManager(file);
        manager.save(conf);

        // The header must be the exact first line; a file without it is read in the older format,
        // as the next test shows.
        assertEquals("<!-- version = 1 -->", Files.readAllLines(file.toPath()).get(0));
        Configurations loaded = manager.load();
        // A host created with a domain prints as NAME@DOMAIN; the old-format host below has no
        // domain and prints as its bare name.
        assertEquals("[HOST1.SITE.TEST@SITE.TEST]", loaded.getGroupByPath(new String[]{"North", "Racks"}).getManagedHosts().values().toString());
        // The machine credential's password "h" comes back through the host lookup, so the
        // credential survived the round trip.
        assertEquals("h", loaded.getAdminPasswordForHost(new HostInformation("HOST1.SITE.TEST", "SITE.TEST", "HOST")));
    }

    /**
     * A file without the header is read in the older format (sites as SiteInformation with a
     * siteName, one default user name and password) and rewritten in the current one.
     */
    @Test
    void fileWithoutTheVersionHeaderLoadsTheOlderFormat() throws Exception {
        File file = folder.resolve("registeredHosts.xml").toFile();
        // The map key is lower case while hostName is upper case, and the lookup below uses the
        // lower-case key. The default password is stored encrypted, so loading must decrypt it
        // back to "old".
        String xml = "<service.conf.Configurations>\n"
                + "  <credentials>\n"
                + "    <defaultUserName>old-admin</defaultUserName>\n"
                + "    <defaultPassword>" + TextEncryptor.getInstance().EncryptText("old") + "</defaultPassword>\n"
                + "    <domainCredentials/>\n"
                + "    <machineCredentials/>\n"
                + "  </credentials>\n"
                + "  <sites>\n"
                + "    <entry>\n"
                + "      <string>Old</string>\n"
                + "      <service.conf.SiteInformation>\n"
                + "        <siteName>Old</siteName>\n"
                + "        <managedHosts>\n"
                + "          <entry>\n"
                + "            <string>host1.site.test</string>\n"
                + "            <service.conf.HostInformation><hostName>HOST1.SITE.TEST</hostName><type>HOST</type></service.conf.HostInformation>\n"
                + "          </entry>\n"
                + "        </managedHosts>\n"
                + "      </service.conf.SiteInformation>\n"
                + "    </entry>\n"
                + "  </sites>\n"
                + "</service.conf.Configurations>\n";
        // Written without the version header, which is what sends load down the older-format path.
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        Configurations loaded = new ConfigurationsPersistentManager(file).load();

        HostInformation host = loaded.getSiteByName("Old").getManagedHosts().get("host1.site.test");
        assertEquals("HOST1.SITE.TEST", host.toString());
        // With no machine credential for the host, the old default user name and password become
        // its credentials.
        assertEquals("old-admin", loaded.getServiceUserNameForHost(host));
        assertEquals("old", loaded.getAdminPasswordForHost(host));
        // Loading the old file rewrote it in the current format, so the header is now its first
        // line.
        assertEquals("<!-- version = 1 -->", Files.readAllLines(file.toPath()).get(0));
    }

    /**
     * An unreadable file chosen for import fails to load and leaves the persistent file in place.
     */
    @Test
    void brokenOtherFileFailsAndKeepsThePersistentFile() throws Exception {
        File file = folder.resolve("registeredHosts.xml").toFile();
        ConfigurationsPersistentManager manager = new ConfigurationsPersistentManager(file);
        // Saving an empty configuration creates a valid persistent file, whose header is checked
        // after the failed import.
        manager.save(new Configurations());
        File other = folder.resolve("notes.txt").toFile();
        Files.write(other.toPath(), "not a configuration".getBytes(StandardCharsets.UTF_8));

        // load(other) reads the given file instead of the manager's own, and a file that cannot be
        // parsed surfaces as an IOException.
        assertThrows(IOException.class, () -> manager.load(other));
        assertEquals("<!-- version = 1 -->", Files.readAllLines(file.toPath()).get(0));
    }

    /**
     * A persistent file with the header but content that does not convert fails to load, so the
     * service falls back to defaults, and is first moved aside.
     */
    @Test
    void unconvertiblePersistentFileFailsAndIsMovedAside() throws Exception {
        File file = folder.resolve("registeredHosts.xml").toFile();
        // The header is present, so the content is parsed in the current format, where the unknown
        // element fails to convert.
        Files.write(file.toPath(), "<!-- version = 1 -->\n<configuration><noSuchField/></configuration>\n".getBytes(StandardCharsets.UTF_8));

        // The no-argument load reads the manager's own persistent file.
        assertThrows(IOException.class, new ConfigurationsPersistentManager(file)::load);
        // Exactly one ".bak" file must exist, namely the moved-aside copy; only its suffix is
        // checked, not the rest of its name.
        assertEquals(1, folder.toFile().list((dir, name) -> name.endsWith(".bak")).length);
    }
}
