/*
 * Stand-in for chemaxon.struc.Molecule, which can't be had: one structure, as read by CDK.
 */
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class Molecule {

  private final IAtomContainer structure;

  public Molecule(IAtomContainer structure) {
    this.structure = structure;
  }

  /**
   * The title the file gives the molecule, or an empty text.
   */
  public String getName() {
    String title = structure.getTitle();
    return title == null ? "" : title;
  }

  /**
   * The molecular formula, in Hill order, with implicit hydrogens counted.
   */
  public String getFormula() {
    return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(structure));
  }
}
