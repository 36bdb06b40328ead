/*
 * Checks the repository manager the program injects: which files it lists, where it falls back
 * without a folder, and how it parses setup names into version descriptors. Before each test, the
 * shared repository setting is pointed at the test's own folder, and afterwards the earlier value
 * is put back.
 */
package service.siteadmin.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SiteRig;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;

/**
 * The rules the Local repository jobs rest on, on the manager the program injects.
 */
class RepositoryManagerTest {

    @TempDir
    Path repository;

    /**
     * The instance is shared with the rest of the program, so each test saves and restores its
     * folder.
     */
    private final RepositoryManager manager = SiteRig.get(RepositoryManager.class);
    private File savedRepository;

    @BeforeEach
    void useOwnRepository() {
        // setRepository returns the value it replaces, which is kept for restoring afterwards.
        savedRepository = SiteRig.setRepository(repository.toFile());
    }

    @AfterEach
    void restoreRepository() {
        SiteRig.setRepository(savedRepository);
    }

    @Test
    void listsOnlySetupExecutablesOfTheTwoProductsWithoutTheirExtension() throws Exception {
        // Valid names for both products, along with a partial download, a text file, another
        // prefix, a lowercase prefix and a bare prefix.
        for (String name : new String[]{"DaletPlus_4.5_1_English_x64.exe", "DaletGalaxy_2.0_7_French_x86.exe",
                "DaletPlus_4.5_1_English_x64.exe.part", "DaletPlus_notes.txt", "Other_1.exe", "daletplus_1.exe",
                "DaletPlus_.exe"}) {
            Files.createFile(repository.resolve(name));
        }
        // A folder whose name starts with a listed prefix must still be left out.
        Files.createDirectory(repository.resolve("DaletGalaxy_folder"));
        String[] content = manager.getRepositoryContent();
        // Sorted, since the listing order is not fixed.
        Arrays.sort(content);
        // The bare prefix is listed while the lowercase one is not, so listing checks only a
        // case-sensitive prefix and the .exe ending.
        assertArrayEquals(new String[]{"DaletGalaxy_2.0_7_French_x86", "DaletPlus_", "DaletPlus_4.5_1_English_x64"}, content);

        manager.setRepositoryDirectory(repository.resolve("missing").toString());
        // A folder that does not exist lists as an empty array, not as an error.
        assertArrayEquals(new String[0], manager.getRepositoryContent());
    }

    @Test
    void noFolderOrAnEmptyOneFallsBackToTheTemporaryFolder() {
        File temporaryFolder = new File(System.getProperty("java.io.tmpdir"));
        // An empty folder name falls back to java.io.tmpdir.
        manager.setRepositoryDirectory("");
        assertEquals(temporaryFolder, manager.getRepositoryDirectory());
        // Full paths are then built as absolute paths inside the temporary folder.
        assertEquals(new File(temporaryFolder, "DaletPlus_1.exe").getAbsolutePath(), manager.fullSetupFullPath("DaletPlus_1.exe"));

        SiteRig.setRepository(null);
        assertEquals(temporaryFolder, manager.getRepositoryDirectory());
    }

    @Test
    void aListedSetupWhoseNameIsNotProductVersionRevisionLanguageArchIsRefused() throws Exception {
        // Version 4.5.2 and revision 123456 are shown as 4.5.2 (123456).
        assertEquals("4.5.2 (123456)", manager.getVersionDecriptor("DaletPlus_4.5.2_123456_English_x64.exe").toRepresentalString());
        Files.createFile(repository.resolve("DaletPlus_4.5_English_x64.exe"));
        // A name without a revision is still listed, since listing does not parse it.
        assertArrayEquals(new String[]{"DaletPlus_4.5_English_x64"}, manager.getRepositoryContent());
        // Asking for its descriptor then throws IllegalFileNameException.
        assertThrows(SetupFileBuilder.IllegalFileNameException.class,
                () -> manager.getVersionDecriptor("DaletPlus_4.5_English_x64.exe"));
    }
}
