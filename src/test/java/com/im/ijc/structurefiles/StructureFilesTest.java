/*
 * Drives the module's file support through the platform: files are written to a temporary folder,
 * found as data objects by the registered loaders, and their nodes' actions are run as the
 * explorer would run them. The tests check the data object class and MIME type each extension
 * gets, that Open shows only the structure viewer while Edit opens a text editor, that the
 * viewer's labels and spinners follow the file's molecules and the grid settings, and that closing
 * and externalizing work. The helpers write files, run actions on the event thread and collect the
 * windows that opened, wait for the viewer's background read, and walk the Swing tree for labels
 * and other components.
 */
package com.im.ijc.structurefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import chemaxon.marvin.beans.MViewPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.BeanInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.text.StyledDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.actions.EditAction;
import org.openide.actions.OpenAction;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * The jobs of the module, run through its own layer as the platform reads it. The viewer and the
 * window manager need a display (xvfb-run on a machine without one).
 */
public class StructureFilesTest {

  /**
   * Three lines, each a SMILES and then a title, so the viewer should count 3 structures and the
   * first cell should read benzene, a break, then C6H6.
   */
  private static final String SMILES = "c1ccccc1 benzene\nCCO ethanol\nCC(=O)O acetic acid\n";
  /**
   * One molecule of two carbons and an oxygen bonded C-C-O with no hydrogens written, so the
   * expected C2H6O only appears once implicit hydrogens are added; without them the formula would
   * be C2O.
   */
  private static final String MRV = "<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
      + "<atomArray atomID=\"a1 a2 a3\" elementType=\"C C O\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/>"
      + "<bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray></molecule></MChemicalStruct></MDocument></cml>";

  /**
   * Each test gets a fresh folder, so names such as three.smi can repeat across tests; within one
   * test newFile throws if the name already exists.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void recognisesStructureFilesByExtension() throws Exception {
    // mrv and cml go to the XML loader, the other three to the plain structure loader.
    for (String ext : new String[]{"mol", "sdf", "smi", "mrv", "cml"}) {
      // The files are empty because recognition here rests on the extension alone.
      DataObject dob = write("file." + ext, "");
      boolean xml = ext.equals("mrv") || ext.equals("cml");
      assertEquals(xml ? XMLStructureFileDataObject.class : StructureFileDataObject.class, dob.getClass());
      assertEquals(xml ? XMLStructureFileDataLoader.REQUIRED_MIME : StructureFileDataLoader.REQUIRED_MIME,
          dob.getPrimaryFile().getMIMEType());
      Node node = dob.getNodeDelegate();
      assertEquals("file." + ext, node.getDisplayName());
      // assertSame relies on ImageUtilities handing back its cached image for the same resource
      // path.
      assertSame(ImageUtilities.loadImage("com/im/ijc/structurefiles/structure-file.gif", true),
          node.getIcon(BeanInfo.ICON_COLOR_16x16));
      // The preferred action is the one run on double-click, and Edit must also be among the
      // node's context actions.
      assertSame(SystemAction.get(OpenAction.class), node.getPreferredAction());
      assertTrue(Arrays.asList(node.getActions(false)).contains(SystemAction.get(EditAction.class)));
    }
  }

  @Test
  public void openShowsOnlyTheViewerWithTheFilesMolecules() throws Exception {
    // Each row holds the file name, its content, the expected count label and a text one cell must
    // contain; the MRV molecule has no title, so only its formula is looked for.
    for (String[] file : new String[][]{{"three.smi", SMILES, "3 structures", "benzene<br>C6H6"},
        {"ethanol.mrv", MRV, "1 structures", "C2H6O"}}) {
      Node node = write(file[0], file[1]).getNodeDelegate();
      // perform gives back only the windows that were newly opened, so a size of 1 means Open
      // opened nothing besides the viewer.
      List<TopComponent> opened = perform(node.getPreferredAction(), node);
      assertEquals(1, opened.size());
      MViewPaneTopComponent viewer = (MViewPaneTopComponent) opened.get(0);
      assertEquals(file[0], viewer.getName());
      assertTrue(viewer.getToolTipText().endsWith(File.separator + file[0]));
      List<String> texts = texts(loaded(viewer));
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Rows", "Columns", file[2])));
      // Cell labels hold HTML around the title and formula, so the match is by contains rather
      // than by equality.
      assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.contains(file[3])));
      viewer.close();
    }
  }

  @Test
  public void spinnersRelayTheGrid() throws Exception {
    MViewPaneTopComponent viewer = loaded(viewer(write("three.smi", SMILES)));
    MViewPane pane = find(viewer, MViewPane.class).get(0);
    List<JSpinner> spinners = find(viewer, JSpinner.class);
    // The grid is the panel that MViewPane puts in its viewport.
    JComponent grid = (JComponent) pane.getViewport().getView();

    spinners.get(1).setValue(2);
    // Three molecules in two columns need two rows, which the row assertion expects.
    assertEquals(2, ((GridLayout) grid.getLayout()).getColumns());
    assertEquals(2, ((GridLayout) grid.getLayout()).getRows());
    // Gives the viewport a real extent; with a zero extent every preferred height would be zero
    // and both height checks would lose their meaning.
    pane.setSize(400, 400);
    pane.doLayout();
    assertTrue(grid.getPreferredSize().height <= pane.getViewport().getExtentSize().height);

    spinners.get(0).setValue(1);
    // In the stub's sizing the height is rows * (extent / visibleRows), so with two rows and one
    // visible row it is about 2 * 400 = 800 against an extent of about 400.
    assertTrue(grid.getPreferredSize().height > pane.getViewport().getExtentSize().height);
  }

  @Test
  public void showsAtMostTheCapAndSaysWhenTheFileWasTruncated() throws Exception {
    // Counts on either side of the cap: 1000 gives a plain count, 1001 gives the truncation
    // message, and both must show exactly 1000 cells.
    for (int count : new int[]{1000, 1001}) {
      MViewPaneTopComponent viewer = loaded(viewer(write(count + ".smi", "CCO ethanol\n".repeat(count))));
      List<String> texts = texts(viewer);
      assertTrue(texts.contains(count == 1000 ? "1000 structures" : "Reading truncated after 1000 structures"));
      assertEquals(1000, texts.stream().filter(text -> text.contains("C2H6O")).count());
    }
  }

  @Test
  public void emptyUnreadableAndUnsupportedFilesSayWhy() throws Exception {
    Node empty = write("empty.smi", "").getNodeDelegate();
    MViewPaneTopComponent emptyViewer = loaded((MViewPaneTopComponent) perform(empty.getPreferredAction(), empty).get(0));
    JLabel none = find(emptyViewer, JLabel.class).stream()
        .filter(label -> label.getText().equals(message("LBL_noStructuresFound"))).findFirst().get();
    // A positive width shows the label was laid out and visible, not only added.
    assertTrue(none.getWidth() > 0);
    emptyViewer.close();
    // The stub importer turns the SMILES parse failure into an IOException, which the viewer must
    // report with this message.
    assertTrue(texts(loaded(viewer(write("text.smi", "this is not a molecule\n"))))
        .contains(message("MSG_failedLoadIOException")));
    MViewPaneTopComponent unsupported = viewer(write("notes.txt", "text"));
    // There is no loaded wait here; the message is expected as soon as a spinner has been changed.
    find(unsupported, JSpinner.class).get(0).setValue(2);
    assertTrue(texts(unsupported).contains(message("MSG_cannot_load")));
  }

  @Test
  public void editOpensTheTextAndSaveWritesTheFile() throws Exception {
    DataObject dob = write("edit.smi", SMILES);
    List<TopComponent> opened = perform(SystemAction.get(EditAction.class), dob.getNodeDelegate());
    assertEquals(1, opened.size());
    // Edit must open a text editor, not the viewer.
    assertFalse(opened.get(0) instanceof MViewPaneTopComponent);

    // Inserting text marks the document modified, which is what makes a SaveCookie available for
    // the next step.
    StyledDocument document = dob.getCookie(EditorCookie.class).openDocument();
    document.insertString(0, "C benzyl\n", null);
    dob.getCookie(SaveCookie.class).save();
    assertEquals("C benzyl\n" + SMILES, dob.getPrimaryFile().asText());
  }

  @Test
  public void closeClosesTheViewerAndARestoredViewerRereadsTheFile() throws Exception {
    DataObject dob = write("three.smi", SMILES);
    // Open runs on the event thread, and the viewer is then taken as the activated window, so Open
    // must also activate it.
    EventQueue.invokeAndWait(() -> dob.getCookie(OpenCookie.class).open());
    MViewPaneTopComponent viewer = (MViewPaneTopComponent) TopComponent.getRegistry().getActivated();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The viewer's externalized state, as written for a window restored in a later session.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      viewer.writeExternal(out);
    }
    MViewPaneTopComponent restored = new MViewPaneTopComponent();
    // The restored viewer comes from the no-argument constructor, so it can find and reread the
    // file only through what readExternal gets from the stream.
    restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals("three.smi", restored.getName());
    assertTrue(texts(loaded(restored)).contains("3 structures"));

    // The restored copy was never opened; CloseCookie must close the viewer that Open showed.
    EventQueue.invokeAndWait(() -> dob.getCookie(CloseCookie.class).close());
    assertFalse(viewer.isOpened());
  }

  private DataObject write(String name, String content) throws Exception {
    File file = dir.newFile(name);
    Files.writeString(file.toPath(), content);
    // FileUtil.toFileObject rejects a file that is not normalized, and DataObject.find then picks
    // the loader the layer registers for its type.
    return DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(file)));
  }

  private static MViewPaneTopComponent viewer(DataObject dob) {
    // Builds a viewer without opening a window; the cast throws for a data object that is not a
    // MultiDataObject.
    return new MViewPaneTopComponent((MultiDataObject) dob);
  }

  /** Performs the action on the node as the explorer does, and gives the windows that it opened. */
  private static List<TopComponent> perform(Action action, Node node) throws Exception {
    // A snapshot of the open windows, so that only those the action adds are returned.
    Set<TopComponent> before = new HashSet<>(TopComponent.getRegistry().getOpened());
    // Binds the action to the node as the explorer's selection would; the cast throws for an
    // action that is not context-aware.
    Action inContext = ((ContextAwareAction) action).createContextAwareInstance(Lookups.singleton(node));
    // Waiting on the event thread makes the registry up to date before it is read again.
    EventQueue.invokeAndWait(() -> inContext.actionPerformed(new ActionEvent(node, 0, "")));
    List<TopComponent> opened = new ArrayList<>(TopComponent.getRegistry().getOpened());
    opened.removeAll(before);
    return opened;
  }

  /** Waits until the viewer has read its molecules. */
  private static MViewPaneTopComponent loaded(MViewPaneTopComponent viewer) throws Exception {
    // Polls for at most 1000 * 20 ms, about 20 seconds, while the loading label is shown, and then
    // goes on without failing.
    for (int i = 0; i < 1000 && texts(viewer).contains(message("LBL_loadingStructures")); i++) {
      Thread.sleep(20);
    }
    // Once for the updater, once more for the layout that it asks for.
    EventQueue.invokeAndWait(() -> { });
    EventQueue.invokeAndWait(() -> { });
    return viewer;
  }

  private static String message(String key) {
    // Expected texts come from the bundle next to MViewPaneTopComponent, so they follow its
    // localisation.
    return NbBundle.getMessage(MViewPaneTopComponent.class, key);
  }

  private static List<String> texts(Container container) {
    List<String> texts = new ArrayList<>();
    // Every label at any depth, cell labels included, in the order find visits them.
    for (JLabel label : find(container, JLabel.class)) {
      texts.add(label.getText());
    }
    return texts;
  }

  /**
   * Depth-first with each parent before its children, so the order of the list, such as which
   * spinner is first, follows the component tree; a matching component is still searched inside.
   */
  private static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(find((Container) child, type));
      }
    }
    return found;
  }
}
