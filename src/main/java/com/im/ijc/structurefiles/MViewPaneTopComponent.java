/*
 * Shows the molecules of a structure file in a grid viewer, with toolbar spinners for the visible
 * rows and columns. Construction or deserialization calls init, which builds the toolbar and a
 * loading placeholder and then posts a load task to a shared background processor. That task reads
 * up to max molecules through the data object's StructureProviderCookie into a new MViewPane. It
 * then hands the viewer to the event thread, which puts it in place of the placeholder.
 * buildParams turns the molecule count and the spinner-held rows and cols into the viewer's
 * layout, and each later spinner change applies it again.
 */
package com.im.ijc.structurefiles;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.CloneableTopComponent;

public class MViewPaneTopComponent extends CloneableTopComponent {

  private static final String PREFERRED_ID = "MViewPane TopComponent";
  /**
   * File whose structures are shown; it is the only own state written by writeExternal, so a
   * restored window reloads everything from it.
   */
  private MultiDataObject dataObject;
  private StructureProviderCookie cookie;
  /**
   * Grid columns, set by the columns spinner within 1..50; buildParams divides the molecule count
   * by it.
   */
  private int cols = 5;
  private int rows = 5;
  private int max = 1000;

  private JPanel mainPanel;
  /**
   * Stays null until loadMolecules runs, so spinner changes before then only store their value.
   */
  private MViewPane mvp;
  private JLabel msgLabel;
  /**
   * Molecules read, which is max + 1 when the file was cut off; set on the loader thread and read
   * by buildParams.
   */
  private int moleculeCount = 0;

  private static RequestProcessor requestProcessor;

  public MViewPaneTopComponent() {
    // default constructor needed for deserialization
  }

  public MViewPaneTopComponent(MultiDataObject sfdo) {
    this.dataObject = sfdo;
    init();
  }

  private void init() {
    setLayout(new BorderLayout());
    mainPanel = new JPanel(new BorderLayout());
    add(mainPanel, BorderLayout.CENTER);

    JToolBar toolbar = new JToolBar();
    JLabel rowsLabel = new JLabel(NbBundle.getMessage(MViewPaneTopComponent.class, "LBL_rows"));

    toolbar.add(rowsLabel);
    Spinner rowsSpinner = new Spinner() {
      @Override
      protected void update(int value) {
        // Only rebuilds the view parameters when the value actually changed. Before the viewer
        // exists, the value is only kept for the parameters that loading builds.
        if (value != rows) {
          rows = value;
          if (mvp != null) {
            mvp.setParams(buildParams());
          }
        }
      }
    };

    toolbar.add(rowsSpinner.spinner);
    toolbar.add(new JToolBar.Separator());

    JLabel colsLabel = new JLabel(NbBundle.getMessage(MViewPaneTopComponent.class, "LBL_columns"));
    toolbar.add(colsLabel);
    // Changing columns also changes the grid row count: 23 molecules take 5 rows at 5 columns and
    // 3 rows at 10.
    Spinner colsSpinner = new Spinner() {
      @Override
      protected void update(int value) {
        if (value != cols) {
          cols = value;
          if (mvp != null) {
            mvp.setParams(buildParams());
          }
        }
      }
    };

    toolbar.add(colsSpinner.spinner);
    toolbar.add(new JToolBar.Separator());

    msgLabel = new JLabel();
    toolbar.add(msgLabel);

    add(toolbar, BorderLayout.NORTH);

    // Placeholder shown until the event-thread updater clears the panel; the same label also
    // carries the cannot-load and I/O failure messages.
    final JLabel label = new JLabel(NbBundle.getMessage(MViewPaneTopComponent.class, "LBL_loadingStructures"));
    label.setEnabled(false);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    mainPanel.add(label, BorderLayout.CENTER);
    
    updateNameAndIcon();

    // Without this cookie there is no way to read molecules, so the window only shows a message
    // and no load task is posted.
    cookie = dataObject.getCookie(StructureProviderCookie.class);

    if (cookie == null) {
      label.setText(NbBundle.getMessage(MViewPaneTopComponent.class, "MSG_cannot_load"));
      label.setHorizontalAlignment(SwingConstants.CENTER);
      mainPanel.add(label, BorderLayout.CENTER);
      return;
    }


    // Reading runs on the processor thread so the event thread is not blocked; the progress handle
    // is finished in every case, including when loading throws.
    Runnable moleculeLoader = new Runnable() {

      public void run() {
        ProgressHandle progress = ProgressHandleFactory.createHandle(NbBundle.getMessage(MViewPaneTopComponent.class, "MSG_retrievingStrucutres"));
        progress.start();
        try {
          loadMolecules();
        } catch (IOException rex) {
          String msg = NbBundle.getMessage(MViewPaneTopComponent.class, "MSG_failedLoadIOException");
          System.out.println(msg);
          ErrorManager.getDefault().notify(ErrorManager.EXCEPTION, rex);
          label.setText(msg);
        } finally  {
          progress.finish();
        }
      }
    };

    getRequestProcessor().post(moleculeLoader);
  }

  private void loadMolecules() throws IOException {
    MoleculeIterator it = cookie.moleculeIterator();

    // From here mvp is non-null, so spinner changes already call setParams while molecules are
    // still being added.
    mvp = new MViewPane();
    mvp.setEditable(0);
    mvp.setDetachable(true);
    mvp.setPopupMenusEnabled(true);

    int i = 0;
    Molecule mol = null;
    // it.next() is evaluated before i < max, so once the cap is reached one more molecule is read,
    // which tells that the file goes on past the cap. With 1200 molecules, slots 0..999 are filled
    // and moleculeCount is 1001; with exactly 1000 molecules it is 1000.
    try {
      while ((mol = it.next()) != null && i < max) {
        mvp.setM(i, new Molecule[]{mol});
        i++;
      }
    } finally {
      // The iterator is closed even when next throws, so the file stream is released before the
      // IOException reaches the load task.
      it.close();
    }
    moleculeCount = mol == null ? i : i + 1;

    Runnable updater = new Runnable() {

      public void run() {
        mainPanel.removeAll();

        if (moleculeCount > 0) {
          mvp.setParams(buildParams());
          mainPanel.add(mvp, BorderLayout.CENTER);
        } else {
          JLabel l = new JLabel(NbBundle.getMessage(MViewPaneTopComponent.class, "LBL_noStructuresFound"));
          l.setHorizontalAlignment(SwingConstants.CENTER);
          mainPanel.add(l);
        }
        mainPanel.revalidate();
        mainPanel.repaint();
      }
    };

    SwingUtilities.invokeLater(updater);
  }

  /**
   * Builds the newline-separated key=value settings for MViewPane.setParams and, as a side effect,
   * rewrites the status label, so each spinner change refreshes it too.
   */
  private String buildParams() {
    int maxMols;

    // moleculeCount exceeds max only when a molecule past the cap was read, so a file with exactly
    // max molecules is not reported as truncated.
    if (moleculeCount > max) {
      maxMols = max;
      msgLabel.setText(NbBundle.getMessage(MViewPaneTopComponent.class, "MSG_readingTruncAfter", new Object[]{Integer.valueOf(max)}));
    } else {
      maxMols = moleculeCount;
      msgLabel.setText(NbBundle.getMessage(MViewPaneTopComponent.class, "MSG_numStructures", new Object[]{Integer.valueOf(moleculeCount)}));
    }

    // Grid rows needed for all shown molecules, rounded up: 23 molecules at 5 columns give
    // ceil(4.6) = 5, and a truncated file with max 1000 gives 200.
    int totalRows = (int) Math.ceil((double) maxMols / cols);

    StringBuilder buf = new StringBuilder();
    buf.append("rows=").append(totalRows).append('\n');
    buf.append("cols=").append(cols).append('\n');
    buf.append("visibleCols=").append(cols).append('\n');
    buf.append("visibleRows=");
    // Visible rows never exceed the rows that exist: 7 molecules at 5 columns give totalRows 2, so
    // visibleRows is 2 even with rows set to 5.
    if (rows < totalRows) {
      buf.append(rows);
    } else {
      buf.append(totalRows);
    }
    buf.append('\n');
    buf.append("border=1").append('\n');

    return buf.toString();
  }

  @Override
  public int getPersistenceType() {
    return PERSISTENCE_ONLY_OPENED;
  }

  @Override
  protected String preferredID() {
    return PREFERRED_ID;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(dataObject);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // The data object must be restored before init, which reads its node, primary file and cookie
    // and then starts a new load.
    dataObject = (MultiDataObject) in.readObject();

    init();
  }

  /**
   * Title and 16x16 icon come from the data object's node; the tooltip shows the file's full
   * display name.
   */
  private void updateNameAndIcon() {
    Node node = dataObject.getNodeDelegate();
    String name = node.getDisplayName();
    setName(name);
    FileObject fo = dataObject.getPrimaryFile();
    setToolTipText(FileUtil.getFileDisplayName(fo));

    Image icon = node.getIcon(java.beans.BeanInfo.ICON_COLOR_16x16);
    setIcon(icon);
  }

  /**
   * The single-argument RequestProcessor runs one task at a time, so loads from several windows
   * queue behind each other.
   */
  private static RequestProcessor getRequestProcessor() {
    if (requestProcessor == null) {
      requestProcessor = new RequestProcessor("Structure file loader");
    }
    return requestProcessor;
  }

  abstract class Spinner {

    private SpinnerNumberModel model;
    private JSpinner spinner;

    Spinner() {
      Integer value = new Integer(cols);
      Integer minValue = new Integer(1);
      Integer maxValue = new Integer(50);
      Integer step = new Integer(1);
      model = new SpinnerNumberModel(value, minValue, maxValue, step);

      spinner = new JSpinner(model);
      spinner.setMaximumSize(new Dimension(50, 30));
      // Fires on every model change; update is called even after a failed edit, with whatever
      // value the model then holds.
      model.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent evt) {
          try {
            spinner.commitEdit();
          } catch (ParseException pe) {
            // Edited value is invalid, spinner.getValue() will return
            // the last valid value, you could revert the spinner to show that:
            JComponent editor = spinner.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
              JSpinner.DefaultEditor defaultEditor = (JSpinner.DefaultEditor) editor;
              JFormattedTextField jtf = defaultEditor.getTextField();
              jtf.setValue(spinner.getValue());
            }

            // reset back
            spinner.setValue(new Integer(cols));
          }

          update(model.getNumber().intValue());
        }
      }); // listener
    }

    protected abstract void update(int value);
  }
}
