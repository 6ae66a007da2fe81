/*
 * Lays out a container's children in a grid with a fixed number of columns, filling each row left
 * to right in child order. prefLayoutSize measures every child's preferred size to find each
 * column's widest child and each row's tallest child, and stores these in fields. layoutContainer
 * then reads those fields to place each child at its preferred size inside its cell, using
 * per-column horizontal and per-row vertical justification, with gaps between cells and the
 * container's insets around the grid.
 */
package com.ellaria.installation.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

public class TabularLayout
    implements LayoutManager2 {
    private static final int DEFAULT_COLUMNS = 2;
    private static final int DEFAULT_COLUMN_GAP = 16;
    private static final int DEFAULT_ROW_GAP = 10;
    /**
     * TOP, CENTER and BOTTOM apply to rows and CENTER, LEFT and RIGHT apply to columns, so CENTER
     * is matched by both switches in layoutContainer.
     */
    public static final int TOP = 0;
    public static final int CENTER = 1;
    public static final int BOTTOM = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private int _columns;
    /**
     * Holds one horizontal justification per column, indexed by column number; its length must
     * equal _columns.
     */
    private int[] _columnJustification;
    private int _columnGap;
    private int _rowGap;

    /**
     * _rows, _colWidths and _rowHeights are rebuilt on every prefLayoutSize call and read by
     * layoutContainer, so they reflect the children as of the last measurement.
     */
    private int _rows;

    private int[] _colWidths;
    private int[] _rowHeights;

    /**
     * Maps a row index, boxed as Integer, to that row's vertical justification; rows without an
     * entry are centered.
     */
    private HashMap _rowJustification = new HashMap();

    public TabularLayout() {
        _columns = DEFAULT_COLUMNS;
        _columnGap = DEFAULT_COLUMN_GAP;
        _rowGap = DEFAULT_ROW_GAP;

        setupDefaultColumnJustification();
    }

    public TabularLayout(int columns) {
        if (columns > 0) {
            _columns = columns;
            _columnGap = DEFAULT_COLUMN_GAP;
            _rowGap = DEFAULT_ROW_GAP;

            setupDefaultColumnJustification();
        } else
            throw new RuntimeException("TabularLayout requires at least one column");
    }


    /**
     * The array supplies one horizontal justification per column, so its length sets the column
     * count; the values are copied, so later changes to colarr do not reach the layout.
     */
    public TabularLayout(int[] colarr) {
        if (colarr.length > 0) {
            _columns = colarr.length;
            _columnJustification = new int[colarr.length];
            for (int i = 0; i < colarr.length; i++)
                _columnJustification[i] = colarr[i];

            _rowGap = DEFAULT_ROW_GAP;
            _columnGap = DEFAULT_COLUMN_GAP;
        } else
            throw new RuntimeException("TabularLayout requires at least one column");
    }

    public void setRowGap(int rowGap) {
        _rowGap = rowGap;
    }

    public void invalidateLayout(Container parent) {
    }

    public void addLayoutComponent(Component component, Object constraints) {
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public float getLayoutAlignmentX(Container parent) {
        return 0;
    }

    public float getLayoutAlignmentY(Container parent) {
        return 0;
    }

    public Dimension preferredLayoutSize(Container parent) {
        return prefLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return prefLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return prefLayoutSize(parent);
    }

    public void setRowJustification(int row, int justification) {
        _rowJustification.put(new Integer(row), new Integer(justification));
    }

    /**
     * col must lie between 0 and the column count minus one, or the array access throws.
     */
    public void setColumnJustification(int col, int justification) {
        _columnJustification[col] = justification;
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();

        int currentColumn = 0;
        int currentRow = 0;

        Integer currentRowI = new Integer(0);

        int columnStart = insets.left;
        int rowStart = insets.top;

        int components = parent.getComponentCount();

        // Recomputes column widths and row heights from the current children before placing them;
        // only that side effect is needed here, not the returned size.
        prefLayoutSize(parent);

        synchronized (parent.getTreeLock()) {
            for (int i = 0; i < components; i++) {
                Component component = parent.getComponent(i);
                Dimension dim = component.getPreferredSize();

                int x;

                // For CENTER, a column 100 wide and a child 60 wide put the child 20 pixels into
                // the column; for RIGHT, the child starts 40 pixels in.
                switch (_columnJustification[currentColumn]) {
                    case CENTER:
                        x = columnStart + (_colWidths[currentColumn] - dim.width) / 2;
                        break;
                    case LEFT:
                        x = columnStart;
                        break;
                    case RIGHT:
                        x = columnStart + _colWidths[currentColumn] - dim.width;
                        break;
                    default:
                        x = 0;
                }
                Integer verticalJustificationI = (Integer) _rowJustification.get(currentRowI);
                int verticalJustification;
                if (verticalJustificationI == null) {
                    verticalJustification = CENTER;
                } else {
                    verticalJustification = verticalJustificationI.intValue();
                }
                int y;
                switch (verticalJustification) {
                    case TOP:
                        y = rowStart;
                        break;
                    case CENTER:
                        // For a row 30 high and a child 20 high, CENTER puts the child 5 pixels
                        // below the row top and BOTTOM puts it 10 pixels below.
                        y = rowStart + (_rowHeights[currentRow] - dim.height) / 2;
                        break;
                    case BOTTOM:
                        y = rowStart + _rowHeights[currentRow] - dim.height;
                        break;
                    default:
                        y = 0;
                }

                component.setBounds(x, y, dim.width, dim.height);

                columnStart += _colWidths[currentColumn] + _columnGap;
                currentColumn++;
                // After the last column, the position resets to the left inset and drops below the
                // finished row plus the row gap; the boxed key is refreshed for the next map
                // lookup.
                if (currentColumn == _columns) {
                    currentColumn = 0;
                    columnStart = insets.left;
                    rowStart += _rowHeights[currentRow] + _rowGap;

                    currentRow++;
                    currentRowI = new Integer(currentRow);
                }
            }
        }
    }

    private void setupDefaultColumnJustification() {
        _columnGap = DEFAULT_COLUMN_GAP;
        _rowGap = DEFAULT_ROW_GAP;

        _columnJustification = new int[_columns];

        // Even-indexed columns get RIGHT and odd ones LEFT, so with two columns the first is
        // right-aligned and the second left-aligned.
        for (int i = 0; i < _columns; i++)
            _columnJustification[i] = (i % 2 == 0) ? RIGHT : LEFT;
    }

    private Dimension prefLayoutSize(Container parent) {
        Insets insets = parent.getInsets();

        int components = parent.getComponentCount();

        _colWidths = new int[_columns];
        // Rounds the child count up to whole rows: 5 children in 2 columns give 4 / 2 + 1 = 3
        // rows. An empty container gives -1 / 2 + 1 = 1 row, because integer division truncates
        // toward zero.
        _rows = (int) ((components - 1) / _columns) + 1;
        _rowHeights = new int[_rows];

        int currentCol = 0;
        int currentRow = 0;
        int totalWidth, totalHeight;

        synchronized (parent.getTreeLock()) {
            for (int i = 0; i < components; i++) {
                Component component = parent.getComponent(i);
                Dimension dim = component.getPreferredSize();

                // A column's width is its widest child across all rows, and a row's height is its
                // tallest child across all columns.
                _colWidths[currentCol] = Math.max(_colWidths[currentCol], dim.width);
                _rowHeights[currentRow] = Math.max(_rowHeights[currentRow], dim.height);

                currentCol++;
                if (currentCol == _columns) {
                    currentCol = 0;
                    currentRow++;
                }
            }

            // Width is the insets plus one gap between each pair of columns plus all column
            // widths, and height is built the same way from the rows. An empty container therefore
            // still reports its column gaps.
            totalWidth = insets.left + insets.right + (_columnGap * (_columns - 1));
            for (int i = 0; i < _columns; i++)
                totalWidth += _colWidths[i];

            totalHeight = insets.top + insets.bottom + (_rowGap * (_rows - 1));
            for (int i = 0; i < _rows; i++)
                totalHeight += _rowHeights[i];
        }

        return new Dimension(totalWidth, totalHeight);

    }

    public int getColumnGap() {
        return _columnGap;
    }

    public void setColumnGap(int columnGap) {
        _columnGap = columnGap;
    }
}
