/*
 * Stand-in for chemaxon.marvin.beans.MViewPane, the structure grid viewer, which can't be had. It
 * draws no structures: each cell of the grid shows the molecule's title and formula.
 */
package chemaxon.marvin.beans;

import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class MViewPane extends JScrollPane {

  /** The text of each filled cell, built once when the molecule is put in. */
  private final List<String> cells = new ArrayList<String>();
  private final JPanel grid = new JPanel() {
    /** Sized so that visibleRows by visibleCols cells fill the viewport. */
    @Override
    public Dimension getPreferredSize() {
      Dimension view = getViewport().getExtentSize();
      GridLayout layout = (GridLayout) getLayout();
      return new Dimension(layout.getColumns() * (view.width / visibleCols),
          layout.getRows() * (view.height / visibleRows));
    }
  };
  private int visibleRows = 1;
  private int visibleCols = 1;

  public MViewPane() {
    grid.setLayout(new GridLayout(1, 1));
    setViewportView(grid);
  }

  /**
   * Puts the molecule in cell index. The layout shows it at the next setParams.
   */
  public void setM(int index, Molecule[] molecules) {
    while (cells.size() <= index) {
      cells.add(null);
    }
    cells.set(index, "<html><center>" + molecules[0].getName() + "<br>" + molecules[0].getFormula());
  }

  /**
   * Lays the cells out as the parameters say, one key=value a line: rows, cols, visibleRows,
   * visibleCols and border (the cell border's width).
   */
  public void setParams(String params) {
    Properties p = new Properties();
    try {
      p.load(new StringReader(params));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    int rows = Integer.parseInt(p.getProperty("rows", "1"));
    int cols = Integer.parseInt(p.getProperty("cols", "1"));
    visibleRows = Integer.parseInt(p.getProperty("visibleRows", String.valueOf(rows)));
    visibleCols = Integer.parseInt(p.getProperty("visibleCols", String.valueOf(cols)));
    int border = Integer.parseInt(p.getProperty("border", "0"));

    grid.removeAll();
    grid.setLayout(new GridLayout(rows, cols));
    for (int i = 0; i < rows * cols; i++) {
      String text = i < cells.size() ? cells.get(i) : null;
      JLabel cell = new JLabel(text == null ? "" : text, SwingConstants.CENTER);
      cell.setBorder(BorderFactory.createLineBorder(Color.GRAY, border));
      grid.add(cell);
    }
    revalidate();
    repaint();
  }

  public void setEditable(int editable) {
    // The stand-in never edits.
  }

  public void setDetachable(boolean detachable) {
    // The stand-in has no detached window.
  }

  public void setPopupMenusEnabled(boolean enabled) {
    // The stand-in has no popup menus.
  }
}
