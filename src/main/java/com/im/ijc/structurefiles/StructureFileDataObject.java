/*
 * Represents one structure file as a single-entry data object whose cookies offer both the
 * structure viewer and a plain text editor. Its node is a leaf that shows the file name with
 * extension and a fixed icon.
 */
package com.im.ijc.structurefiles;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.text.DataEditorSupport;

public class StructureFileDataObject extends MultiDataObject {

    private static final String IMAGE_ICON_BASE = "com/im/ijc/structurefiles/structure-file.gif";

    public StructureFileDataObject(FileObject pf, UniFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);

		// The object managed by the support is the primary entry.

        CookieSet cookies = getCookieSet();
        // This support opens the viewer window and hands out molecule iterators over the primary
        // file.
        cookies.add(new StructureFileSupport(getPrimaryEntry()));

		cookies.add(
				(Node.Cookie) DataEditorSupport.create(this, getPrimaryEntry(), cookies));
    }

    protected Node createNodeDelegate() {
        return new StructureFileNode(this);
    }

    protected String getIconBase() {
        return IMAGE_ICON_BASE;
    }


    public class StructureFileNode extends DataNode {

        public StructureFileNode(StructureFileDataObject obj) {
            super(obj, Children.LEAF);
            setIconBaseWithExtension(getIconBase());
        }

        @Override
        public String getDisplayName() {
            // Shows the full file name, extension included, instead of the default name.
            return getDataObject().getPrimaryFile().getNameExt();
        }

    }

}
