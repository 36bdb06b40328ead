// Stand-in for the outside library's ComputerDirectoryEntry class.
package tools.nettools.activedirectory;

/**
 * One computer object read from the directory: its common name and its distinguished name.
 */
public class ComputerDirectoryEntry {
    public final String name;
    public final DistinguishedName dn;

    public ComputerDirectoryEntry(String name, DistinguishedName dn) {
        this.name = name;
        this.dn = dn;
    }
}
