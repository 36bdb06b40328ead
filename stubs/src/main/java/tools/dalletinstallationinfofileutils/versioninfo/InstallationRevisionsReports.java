// Stand-in for the outside library's class tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.
package tools.dalletinstallationinfofileutils.versioninfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder of the report types an installation sends about its files. The reports list only the
 * binaries and Java modules found at a wrong revision, so an empty list means all are correct.
 * All types are Serializable with fixed serialVersionUIDs, since they travel over JMX.
 */
public final class InstallationRevisionsReports {

	private InstallationRevisionsReports() {}

	public static class InstallationFilesRevisionsReport implements Serializable {

		private static final long serialVersionUID = 1L;

		private final BinaryFilesReport binaryFilesReport;
		private final JavaModulesReport javaModulesReport;

		public InstallationFilesRevisionsReport(BinaryFilesReport binaryFilesReport, JavaModulesReport javaModulesReport) {
			this.binaryFilesReport = binaryFilesReport;
			this.javaModulesReport = javaModulesReport;
		}

		public BinaryFilesReport getBinaryFilesReport() {
			return binaryFilesReport;
		}

		public JavaModulesReport getJavaModulesReport() {
			return javaModulesReport;
		}
	}

	public static class BinaryFilesReport implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<BinaryFileDescriptor> binariesDescriptors;

		public BinaryFilesReport(List<BinaryFileDescriptor> binariesDescriptors) {
			this.binariesDescriptors = Collections.unmodifiableList(new ArrayList<>(binariesDescriptors));
		}

		public List<BinaryFileDescriptor> getBinariesDescriptors() {
			return binariesDescriptors;
		}
	}

	public static class JavaModulesReport implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<JavaModuleDescriptor> modulesDescriptors;

		public JavaModulesReport(List<JavaModuleDescriptor> modulesDescriptors) {
			this.modulesDescriptors = Collections.unmodifiableList(new ArrayList<>(modulesDescriptors));
		}

		public List<JavaModuleDescriptor> getModulesDescriptors() {
			return modulesDescriptors;
		}
	}

	public static class BinaryFileDescriptor implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String fileName;
		private final long revision;

		public BinaryFileDescriptor(String fileName, long revision) {
			this.fileName = fileName;
			this.revision = revision;
		}

		public String getFileName() {
			return fileName;
		}

		public long getRevision() {
			return revision;
		}
	}

	public static class JavaModuleDescriptor implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String moduleName;
		private final long revision;

		public JavaModuleDescriptor(String moduleName, long revision) {
			this.moduleName = moduleName;
			this.revision = revision;
		}

		public String getModuleName() {
			return moduleName;
		}

		public long getRevision() {
			return revision;
		}
	}
}
