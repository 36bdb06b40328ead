/*
 * Keeps the table's columns in model order: five fixed columns are created first, and one column
 * per installation is appended on request. The columns sit in a LinkedHashSet, so each lookup by
 * position turns the set into an array and indexes it. A column's model index is therefore its
 * insertion position. A duplicate installation column is rejected through the set's equality,
 * which for installation columns compares only the id.
 */
package service.siteadmin.guiComponents.managedhoststable;

import com.google.common.base.Predicate;
import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class ManagedHostsColumns{

	/**
	 * Insertion order is the model column order, and set membership stops the same installation
	 * from being added twice.
	 */
	private Set<Column> columns;

	private final DefaultColumn hostNameCol;
	private final DefaultColumn hostSiteNameCol;
	private final DefaultColumn disVersionCol;
	private final DefaultColumn lastKnownDaletVersionCol;
	private final DefaultColumn activeDaletVersionCol;

	/**
	 * Each fixed column's stored index must equal its position in the set. initColumnsHeaders adds
	 * them in that same order, which keeps getIndex and getColumn in agreement.
	 */
	@Inject
	private ManagedHostsColumns() {

		// this is the order in which the columns are shown
		hostNameCol = new DefaultColumn("HostName", 0);
		hostSiteNameCol = new DefaultColumn("Site", 1);
		disVersionCol = new DefaultColumn("DIS Version", 2);
		lastKnownDaletVersionCol = new DefaultColumn("Last Known Dalet Version", 3);
		activeDaletVersionCol = new DefaultColumn("Active Dalet version", 4);

		initColumnsHeaders();
	}

	private void initColumnsHeaders() {
		columns = new LinkedHashSet<>();

		columns.add(hostNameCol);
		columns.add(hostSiteNameCol);
		columns.add(disVersionCol);
		columns.add(lastKnownDaletVersionCol);
		columns.add(activeDaletVersionCol);
	}

	/**
	 * Appends after all existing columns and returns false if a column with the same installation
	 * id is present, even with a different version. On a fresh object, (7, "2.1") gets header
	 * "2.1_7" at index 5, and a later (7, "2.2") returns false and changes nothing.
	 */
	boolean addDaletInstallationColumn(long daletInstallationId, String daletInstallationVersion){
		InstallationVersionColumn newHeader = new InstallationVersionColumn(daletInstallationId, daletInstallationVersion);
		return columns.add(newHeader);
	}

	String getHeaderString(int col) {
		// Positions follow the set's insertion order, and an index at or past size() throws.
		return columns.toArray()[col].toString();
	}

	public int size(){
		return columns.size();
	}

	int getHostNameColIndex() {
		return hostNameCol.getIndex();
	}

	int getHostSiteNameColIndex() {
		return hostSiteNameCol.getIndex();
	}

	int getDisVersionColIndex() {
		return disVersionCol.getIndex();
	}

	/**
	 * This is a linear search by position. Unlike set membership, it needs both id and version to
	 * match, so after adding (7, "2.1") a lookup of (7, "2.2") returns -1.
	 */
	int getDaletInstallationColumnIndex(long daletInstallationId, String daletVersion) {
		Object[] headersArr = columns.toArray();
		InstallationVersionIdPredicate predicate = new InstallationVersionIdPredicate(daletInstallationId, daletVersion);
		for (int i = 0 ; i < headersArr.length ; i++){
			if (predicate.apply((Column) headersArr[i])){
				return i;
			}
		}
		return -1;
	}

	boolean isInstallationVersionColumn(int colIndex){
		Column col = getColumn(colIndex);
		return col instanceof InstallationVersionColumn;
	}

	Column getColumn(int colIndex) {
		Column ans = null;
		Object[] colArr = columns.toArray();
		// An index at or past the end yields null, which isInstallationVersionColumn reports as
		// false.
		if (colIndex < colArr.length){
			ans = (Column) colArr[colIndex];
		}
		return ans;
	}

	int getDaletActiveVersionColumnIndex() {
		return activeDaletVersionCol.getIndex();
	}

	int getLastVerKnownColumnIndex() {
		return lastKnownDaletVersionCol.getIndex();
	}

	interface Column {

	}

	/**
	 * A fixed column whose name is its header text and whose index is its model position.
	 */
	private class DefaultColumn implements Column {

		private String colName;
		private int index;

		private DefaultColumn(String colName, int index) {
			this.colName = colName;
			this.index = index;
		}

		int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			return colName;
		}

		@Override
		public boolean equals(Object obj) {
			boolean ans = false;
			if (obj instanceof DefaultColumn) {
				DefaultColumn header = (DefaultColumn) obj;
				// Equality compares the name alone.
				ans = header.toString().equals(this.toString());
			}
			return ans;
		}

		@Override
		public int hashCode() {
			return Objects.hash(colName, index);
		}
	}

	public static class InstallationVersionColumn implements Column, Comparable<InstallationVersionColumn> {

		final long daletInstallationId;
		final String daletInstallationVersion;

		private InstallationVersionColumn(long daletInstallationId, String daletInstallationVersion) {
			this.daletInstallationId = daletInstallationId;
			this.daletInstallationVersion = daletInstallationVersion;
		}

		@Override
		public String toString() {
			return daletInstallationVersion + "_" + daletInstallationId;
		}

		@Override
		public boolean equals(Object obj) {
			boolean ans = false;
			if (obj instanceof InstallationVersionColumn) {
				InstallationVersionColumn header = (InstallationVersionColumn) obj;
				// Only the id decides equality, so the set holds at most one column per
				// installation id.
				ans = header.daletInstallationId == this.daletInstallationId;
			}
			return ans;
		}

		@Override
		public int hashCode() {
			return (int) daletInstallationId;
		}

		@Override
		public int compareTo(InstallationVersionColumn other) {
			// Orders by version string first, compared character by character, then by id. For
			// example, "2.0" sorts above "10.0" because '2' is greater than '1'.
			int tmpResult = this.daletInstallationVersion.compareTo(other.daletInstallationVersion);
			if (tmpResult != 0) {
				return tmpResult;
			}
			return Long.valueOf(this.daletInstallationId).compareTo(other.daletInstallationId);
		}
	}

	/**
	 * Matches only installation columns with both the given id and version; fixed columns never
	 * match.
	 */
	private static class InstallationVersionIdPredicate implements Predicate<Column> {

		long installationId;
		String daletInstallationVersion;

		private InstallationVersionIdPredicate(long installationId, String daletVersion) {
			this.installationId = installationId;
			this.daletInstallationVersion = daletVersion;
		}

		@Override
		public boolean apply(Column header) {
			boolean ans = false;
			if (header instanceof InstallationVersionColumn) {
				InstallationVersionColumn versionColumn = (InstallationVersionColumn) header;
				ans = versionColumn.daletInstallationId == this.installationId && versionColumn.daletInstallationVersion.equals(this.daletInstallationVersion);
			}
			return ans;
		}
	}
}
