package com.im.ijc.structurefiles;

import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * Forward-only source of molecules. Callers close it when finished reading.
 */
public interface MoleculeIterator {

  /**
   * Get next molecule or <code>null</code> if there are no more
   */
  public Molecule next() throws IOException;

  /**
   * Molecule id of current molecule; can by <code>null</code>
   */
  public Object currentId();

  public void close();

}
