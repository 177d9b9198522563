/*
 * Node cookie that hands out a new molecule iterator for its file.
 */
package com.im.ijc.structurefiles;

import java.io.IOException;

import org.openide.nodes.Node;

public interface StructureProviderCookie extends Node.Cookie {

  public MoleculeIterator moleculeIterator() throws IOException;
}
