package service.siteadmin.GuiTabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * Popup menu that shows at most maxItems rows and scrolls the rest with the mouse wheel or a
 * scroll bar on its right side. The items stay direct children of the popup (only their bounds
 * are shifted), so a JMenu item keeps this popup as its parent and its own sub menu popup as
 * usual.
 */
public class JScrollPopupMenu extends JPopupMenu {

    /**
     * Integer.MAX_VALUE means no limit: the scroll bar stays hidden until setMaxItems lowers it.
     */
    private int maxItems = Integer.MAX_VALUE;
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);

    public JScrollPopupMenu() {
        setLayout(new ScrollPopupMenuLayout());
        scrollBar.setVisible(false);
        scrollBar.addAdjustmentListener(e -> {
            // Scrolling moves the items by changing their bounds, so each change needs a new
            // layout and a repaint.
            doLayout();
            repaint();
        });
        add(scrollBar);
        // Wheel events over an item reach the popup, since the items have no wheel listener.
        addMouseWheelListener(e -> {
            if (scrollBar.isVisible()) {
                // For example, 3 units with 20-pixel rows moves 60 pixels. setValue clamps to the
                // bar's range, so scrolling past either end stops there. Consuming the event keeps
                // it from reaching parents.
                scrollBar.setValue(scrollBar.getValue() + e.getUnitsToScroll() * scrollBar.getUnitIncrement());
                e.consume();
            }
        });
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        // Only toggles the scroll bar; call adjustWidth afterwards so that the popup size follows.
        updateScrollBarVisibility();
    }

    /**
     * Re-measures the popup after the items were added, so that it is as wide as the widest item
     * plus the scroll bar when the items do not all fit.
     */
    public void adjustWidth() {
        updateScrollBarVisibility();
        revalidate();
        // pack sizes the popup to the preferred layout size, which is maxItems rows tall.
        pack();
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        // Any added item may be the one that goes past maxItems, so visibility is checked again on
        // every add.
        updateScrollBarVisibility();
    }

    private void updateScrollBarVisibility() {
        // The scroll bar is the only child that is not an item.
        scrollBar.setVisible(getComponentCount() - 1 > maxItems);
    }

    /**
     * Keeps items that are scrolled above the first row from painting over the border.
     */
    @Override
    protected void paintChildren(Graphics g) {
        Insets insets = getInsets();
        // Intersects with the current clip, so the items cannot paint outside the area inside the
        // border.
        g.clipRect(insets.left, insets.top, getWidth() - insets.left - insets.right,
                getHeight() - insets.top - insets.bottom);
        super.paintChildren(g);
    }

    /**
     * Stacks the items from the top, shifted up by the scroll bar value, with the scroll bar along
     * the right edge. The preferred height is that of the first maxItems items.
     */
    private class ScrollPopupMenuLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            int width = 0;
            int height = 0;
            int rows = 0;
            for (Component comp : parent.getComponents()) {
                // Hidden items take no row and do not count towards maxItems.
                if (comp == scrollBar || !comp.isVisible()) {
                    continue;
                }
                Dimension size = comp.getPreferredSize();
                width = Math.max(width, size.width);
                // Width counts every item, so a wide item that is scrolled off still fits. Height
                // counts only the first maxItems items, e.g. maxItems 5 with 20-pixel rows gives
                // 100 plus insets.
                if (rows++ < maxItems) {
                    height += size.height;
                }
            }
            // Relies on the scroll bar's visibility being set before measuring, which adding an
            // item and adjustWidth both do.
            if (scrollBar.isVisible()) {
                width += scrollBar.getPreferredSize().width;
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // Minimum equals preferred, so a layout asking for the minimum size gets the same
            // maxItems-row size.
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int viewHeight = parent.getHeight() - insets.top - insets.bottom;
            int itemsWidth = parent.getWidth() - insets.left - insets.right;
            int offset = 0;
            if (scrollBar.isVisible()) {
                int scrollBarWidth = scrollBar.getPreferredSize().width;
                itemsWidth -= scrollBarWidth;
                scrollBar.setBounds(parent.getWidth() - insets.right - scrollBarWidth, insets.top, scrollBarWidth,
                        viewHeight);
                // The offset is the scroll position, in pixels, from the top of the first item.
                offset = scrollBar.getValue();
            }

            // Starting above the top inset hides the rows that are scrolled off; paintChildren
            // clips them.
            int y = insets.top - offset;
            int totalHeight = 0;
            int rowHeight = 0;
            for (Component comp : parent.getComponents()) {
                if (comp == scrollBar || !comp.isVisible()) {
                    continue;
                }
                int height = comp.getPreferredSize().height;
                // Every item gets the same width, which is the space to the left of the scroll
                // bar.
                comp.setBounds(insets.left, y, itemsWidth, height);
                y += height;
                totalHeight += height;
                // The tallest item sets the step for the wheel and the arrows.
                rowHeight = Math.max(rowHeight, height);
            }

            if (scrollBar.isVisible()) {
                scrollBar.setUnitIncrement(rowHeight);
                // One page click moves one view height. The call below clamps the offset to 0
                // through totalHeight minus viewHeight, e.g. 300 pixels of items in a 100-pixel
                // view allows 0 to 200.
                scrollBar.setBlockIncrement(viewHeight);
                // Fires the adjustment listener (and so lays out again) only when a value changes.
                scrollBar.setValues(offset, viewHeight, 0, totalHeight);
            }
        }
    }
}
