/*
 * Stand-in for chemaxon.marvin.io.formats.MoleculeImporter, which can't be had. It guesses the
 * format from the content and hands the reading on to CDK: MDL molfiles and SD files, CML and MRV
 * documents, and otherwise SMILES, one a line with an optional title after it.
 */
package chemaxon.marvin.io.formats;

import chemaxon.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.FormatFactory;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.ReaderFactory;
import org.openscience.cdk.io.formats.CMLFormat;
import org.openscience.cdk.io.formats.IChemFormat;
import org.openscience.cdk.silent.ChemFile;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

public class MoleculeImporter {

  private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

  private final InputStream in;
  /** Molecules of a whole document (MDL, CML), once it is read. */
  private Iterator<IAtomContainer> documentMolecules;
  /** Lines of a SMILES file, once the content is known to be one. */
  private BufferedReader smilesLines;
  private final SmilesParser smilesParser = new SmilesParser(BUILDER);

  public MoleculeImporter(InputStream in) {
    this.in = new BufferedInputStream(in);
  }

  /**
   * Gives the next molecule, or null at the end of the input. Content that is no structure throws.
   */
  public Molecule read() throws IOException {
    try {
      if (documentMolecules == null && smilesLines == null) {
        open();
      }
      if (documentMolecules != null) {
        return documentMolecules.hasNext() ? new Molecule(documentMolecules.next()) : null;
      }
      String line;
      while ((line = smilesLines.readLine()) != null) {
        if (!line.isBlank()) {
          return new Molecule(smilesParser.parseSmiles(line.trim()));
        }
      }
      return null;
    } catch (CDKException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void close() throws IOException {
    in.close();
  }

  private void open() throws IOException, CDKException {
    IChemFormat format = new FormatFactory().guessFormat(in);
    ISimpleChemObjectReader reader = format == null ? null : new ReaderFactory().createReader(format);
    if (reader == null) {
      smilesLines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      return;
    }
    reader.setReader(in);
    List<IAtomContainer> molecules = ChemFileManipulator.getAllAtomContainers(reader.read(new ChemFile()));
    if (format instanceof CMLFormat) {
      // CML leaves atom types and implicit hydrogens unset.
      for (IAtomContainer molecule : molecules) {
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
        CDKHydrogenAdder.getInstance(BUILDER).addImplicitHydrogens(molecule);
      }
    }
    documentMolecules = molecules.iterator();
  }
}
