package service.siteadmin.guiComponents.managedhoststable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Double-click on the border between two header cells (where the resize cursor shows) fits the
 * column left of the border to its widest header or cell content. The listener registers itself
 * on the table header, so constructing it is enough.
 */
public class ResizeColumnListener extends MouseAdapter {

	/** Distance from a header cell edge, in pixels, that counts as the border. */
	private static final int BORDER_WIDTH = 3;

	private final JTable table;

	public ResizeColumnListener(JTable table) {
		this.table = table;
		table.getTableHeader().addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != 2) {
			return;
		}
		JTableHeader header = table.getTableHeader();
		Point p = e.getPoint();
		int column = header.columnAtPoint(p);
		// columnAtPoint gives -1 to the right of the last column. Nothing is fitted when the
		// header forbids resizing.
		if (column < 0 || !header.getResizingAllowed()) {
			return;
		}
		Rectangle r = header.getHeaderRect(column);
		// Keeps the cell's inner part, BORDER_WIDTH pixels in from each side, and a click inside
		// it is not on a border. For example, a cell at x 100 and width 80 leaves 103 to 176.
		r.grow(-BORDER_WIDTH, 0);
		if (r.contains(p)) {
			return;
		}
		// Near the left edge of a cell the border belongs to the column before it.
		if (p.x < r.x + r.width / 2) {
			column--;
		}
		// A double-click at the left edge of the first column has no column before it.
		if (column < 0) {
			return;
		}
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		if (tableColumn.getResizable()) {
			tableColumn.setPreferredWidth(fittingWidth(column, tableColumn));
		}
	}

	private int fittingWidth(int column, TableColumn tableColumn) {
		TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
		if (headerRenderer == null) {
			headerRenderer = table.getTableHeader().getDefaultRenderer();
		}
		// Row -1 asks the renderer for the header cell, so the header text sets the least width
		// and is never cut.
		int width = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false,
				-1, column).getPreferredSize().width;
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer renderer = table.getCellRenderer(row, column);
			width = Math.max(width, table.prepareRenderer(renderer, row, column).getPreferredSize().width);
		}
		// The gap between cells is added on top of the widest content.
		return width + table.getIntercellSpacing().width + 1;
	}
}
