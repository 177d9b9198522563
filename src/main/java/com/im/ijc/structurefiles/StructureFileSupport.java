/*
 * Opens structure files in MViewPaneTopComponent windows and reads their molecules one by one with
 * MoleculeImporter, exposed through the MoleculeIterator interface.
 */
package com.im.ijc.structurefiles;

import chemaxon.marvin.io.formats.MoleculeImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.windows.CloneableTopComponent;

public class StructureFileSupport extends OpenSupport implements OpenCookie, CloseCookie, StructureProviderCookie{

  private static final Logger LOG = Logger.getLogger(StructureFileSupport.class.getName());

  StructureFileSupport(MultiDataObject.Entry entry) {
    super(entry);
  }

  @Override
  protected CloneableTopComponent createCloneableTopComponent() {
    // The window receives the data object, not this support, and finds its molecule source through
    // the data object's cookies.
    return new MViewPaneTopComponent(entry.getDataObject());
  }



  public MoleculeIterator moleculeIterator() throws IOException {
    // Each call opens a new input stream over the file, which the returned iterator's close
    // releases.
    MoleculeImporter importer = new MoleculeImporter(entry.getFile().getInputStream());
    return new MolImporterMolIterator(importer);
  }

  private static final class MolImporterMolIterator implements MoleculeIterator {

    private MoleculeImporter importer;
    /**
     * Index of the last read molecule; it is -1 before any read, so currentId returns null until
     * next is called.
     */
    private int id = -1;

    MolImporterMolIterator(MoleculeImporter importer) {
      this.importer = importer;
    }

    public Molecule next() throws IOException {
      Molecule m = importer.read();
      // The index advances even when read returns null at the end of input.
      id++;
      return m;
    }

    public Object currentId() {
      Integer currId = null;
      if (id >= 0) {
        currId = Integer.valueOf(id);
      }

      return currId;
    }

    public void close() {
      if (importer != null) {
        try {
          importer.close();
        } catch (IOException ex) {
          LOG.log(Level.INFO, "Cannot close stream", ex);
        }
        // Clearing the importer makes a second close do nothing.
        importer = null;
      }
    }
  }

}
