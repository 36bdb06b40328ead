/*
 * Swing table for managed hosts that picks cell renderers by model column and keeps
 * installation-version columns ordered as they are added. It also preserves selection, sort keys
 * and widths across model updates. When a column is added to the column model, onColumnAdded moves
 * a new installation column before the first installation column that it sorts above. tableChanged
 * saves the user's state, lets JTable rebuild, restores that state and then widens columns to fit
 * their content. Column identity comes from the shared ManagedHostsColumns, whose positions are
 * taken to match the model's column indexes.
 */
package service.siteadmin.guiComponents.managedhoststable;

import com.google.inject.Inject;

import java.awt.Component;
import java.awt.FontMetrics;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.siteadmin.guiComponents.managedhoststable.cellrenderers.ActiveVersionCellRenderer;
import service.siteadmin.guiComponents.managedhoststable.cellrenderers.DisVersionDisplayCellRenderer;
import service.siteadmin.guiComponents.managedhoststable.cellrenderers.InstallationStateCellRenderer;

public class ManagedHostsJTable extends JTable{

	private static final Logger logger = LoggerFactory.getLogger(ManagedHostsJTable.class);
	private static final long serialVersionUID = 1L;

	private final DisVersionDisplayCellRenderer versionDisplayCellRenderer;
	private final InstallationStateCellRenderer installationStateCellRenderer;
	private ActiveVersionCellRenderer activeVersionCellRenderer;
	private ManagedHostsColumns columns;

	/**
	 * Only column additions are acted on, and the other events are ignored. The field is
	 * transient, so it is left out of serialization.
	 */
	private transient TableColumnModelListener tableColumnModelListener = new TableColumnModelListener() {
		@Override
		public void columnMarginChanged(ChangeEvent e) {
		}

		@Override
		public void columnMoved(TableColumnModelEvent e) {
		}

		@Override
		public void columnRemoved(TableColumnModelEvent e) {
		}

		@Override
		public void columnSelectionChanged(ListSelectionEvent e) {
		}

		@Override
		public void columnAdded(TableColumnModelEvent e) {
			onColumnAdded();
		}
	};

	@Inject
	private ManagedHostsJTable(ManagedHostsTableDataModel tableModel
			, DisVersionDisplayCellRenderer versionDisplayCellRenderer
			, InstallationStateCellRenderer installationStateCellRenderer
			, ManagedHostsColumns columns
			, ActiveVersionCellRenderer activeVersionCellRenderer) {

		this.versionDisplayCellRenderer = versionDisplayCellRenderer;
		this.installationStateCellRenderer = installationStateCellRenderer;
		this.columns = columns;
		this.activeVersionCellRenderer = activeVersionCellRenderer;

		setModel(tableModel);
		// The listener is attached after setModel, so onColumnAdded does not reorder the columns
		// created for the initial model.
		getColumnModel().addColumnModelListener(tableColumnModelListener);

		JTableHeader header = getTableHeader();
		header.addMouseListener(tableModel.new ColumnListener(this));

		header.setReorderingAllowed(true);

		new ResizeColumnListener(this);
		// With auto-resize off, the preferred widths set by resizeColumnWidth are used as given
		// instead of being stretched to fill the viewport.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resizeColumnWidth(this);

	}

	private void onColumnAdded() {
		synchronized (this) {
			// An added column appears at the end of the view, so the newest one is the last view
			// column.
			int viewNewIndex = getColumnCount() - 1;
			int modelNewIndex = columnModel.getColumn(viewNewIndex).getModelIndex();
			ManagedHostsColumns.Column modelNewColumn = columns.getColumn(modelNewIndex);
			if (!(modelNewColumn instanceof ManagedHostsColumns.InstallationVersionColumn)){
				return;
			}
			int viewIndexEnd = getColumnCount() - 2;
			int modelCurrentIndex;
			ManagedHostsColumns.Column modelCurrentColumn;
			// Scans left to right and moves the new column before the first installation column it
			// sorts above, which keeps a descending order that already holds. For example, with
			// views "3.0_1", "1.0_2" and a new "2.0_3", the first comparison is negative and the
			// second positive, giving 3.0, 2.0, 1.0. If no column sorts below it, the new column
			// stays last.
			for (int viewIndexCurrent = 0 ; viewIndexCurrent <= viewIndexEnd ; viewIndexCurrent++) {
				modelCurrentIndex = columnModel.getColumn(viewIndexCurrent).getModelIndex();
				modelCurrentColumn = columns.getColumn(modelCurrentIndex);
				if (modelCurrentColumn instanceof ManagedHostsColumns.InstallationVersionColumn){
					if (((ManagedHostsColumns.InstallationVersionColumn) modelNewColumn).compareTo((ManagedHostsColumns.InstallationVersionColumn) modelCurrentColumn) > 0){
						// moveColumn fires columnMoved, which the listener ignores, so this step
						// does not re-enter onColumnAdded.
						columnModel.moveColumn(viewNewIndex, viewIndexCurrent);
						break;
					}
				}
			}
		}
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int col) {

		TableCellRenderer ans;
		// JTable passes a view index; the columns object counts model indexes.
		int modelCol = convertColumnIndexToModel(col);
		// The checks run in this order, so the DIS version column takes its renderer before any
		// other rule is tried.
		if (modelCol == columns.getDisVersionColIndex()) {
			ans = versionDisplayCellRenderer;
		}else if (columns.isInstallationVersionColumn(modelCol)){
			ans = installationStateCellRenderer;
		}else if (modelCol == columns.getDaletActiveVersionColumnIndex()){
			ans = activeVersionCellRenderer;
		}else {
			ans = super.getCellRenderer(row, col);
		}
		return ans;
	}

	/**
	 * Keeps the sort keys, column widths and row selection across model changes.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		try{
			// Row numbers are view indexes, captured before the model change can shift them.
			int[] selectedRows = getSelectedRows();

			List<? extends RowSorter.SortKey> sortKeys = null;
			RowSorter<? extends TableModel> sorter = null;
			// Sort keys are saved only for a structure change (a null event or the header row),
			// where the sorter would otherwise reset them.
			if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				sorter = getRowSorter();
				if (sorter != null) {
					sortKeys = sorter.getSortKeys();
				}
			}

			// Widths are saved by view position rather than by column object, because a structure
			// change can replace the column objects.
			int oldColumnCount = getColumnModel().getColumnCount();
			int[] oldColumnWidths = new int[oldColumnCount];
			for (int i = 0; i < oldColumnCount; i++) {
				oldColumnWidths[i] = getColumnModel().getColumn(i).getPreferredWidth();
			}
			super.tableChanged(e);

			if (sortKeys != null){
				sorter.setSortKeys(sortKeys);
			}

			// Only the first oldColumnCount view positions get their old widths back. A column
			// added by this change keeps whatever width JTable gave it until resizeColumnWidth
			// runs.
			for (int colIndex = 0; colIndex < oldColumnCount; colIndex++) {
				getColumnModel().getColumn(colIndex).setPreferredWidth(oldColumnWidths[colIndex]);
			}
			ListSelectionModel selectionModel = getSelectionModel();
			// Only a structure or whole data change clears the selection; JTable itself moves it
			// with inserted, deleted and sorted rows, where the saved row numbers may name other
			// hosts or no row.
			if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE) {
				for (int row : selectedRows){
					selectionModel.addSelectionInterval(row, row);
				}
			}

			// Runs after the restore and compares against each column's current width, so content
			// can widen a column but this pass never sets it below that width.
			resizeColumnWidth(this);
			// Lays out and repaints with the widths just set; passing the event on again would
			// clear the selection just restored. The catch keeps an exception from reaching the
			// event dispatcher.
			resizeAndRepaint();
		}catch (Exception exc){
			logger.error(exc.getMessage(), exc);
		}
	}

	/**
	 * Sizes each view column to the larger of its header text width plus 20 pixels and each row's
	 * rendered preferred width plus 1. The result never drops below the column's current width and
	 * never exceeds 300 pixels. For example, an 80-pixel header gives 100, a cell wanting 150
	 * raises that to 151, and a column already 400 wide keeps 400 before being capped at 300.
	 * Every cell is rendered, so the cost grows with rows times columns.
	 */
	public void resizeColumnWidth(JTable table) {
		final TableColumnModel columnModel = table.getColumnModel();
		JTableHeader tableHeader = table.getTableHeader();
		// Without a header there are no font metrics to measure with, so nothing is resized.
		if (tableHeader == null){
			return;
		}
		FontMetrics headerFontMetrics = tableHeader.getFontMetrics(tableHeader.getFont());
		for (int column = 0; column < table.getColumnCount(); column++) {
			int width = headerFontMetrics.stringWidth(table.getColumnName(column)) + 20;
			for (int row = 0; row < table.getRowCount(); row++) {
				// Uses the table's own getCellRenderer, so the widths are measured with the custom
				// renderers chosen above.
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component comp = table.prepareRenderer(renderer, row, column);
				width = Math.max(comp.getPreferredSize().width + 1, width);
			}
			if(columnModel.getColumn(column).getWidth()>=width)
				width=columnModel.getColumn(column).getWidth();
			if(width>300)
				width=300;

			columnModel.getColumn(column).setPreferredWidth(width);
		}
	}
}
