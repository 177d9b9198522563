/*
 * Gives XML structure files the same viewer and text editor cookies as plain structure files while
 * keeping the XMLDataObject base. Requests for OpenCookie are answered directly with the structure
 * support, so opening the file shows the molecule viewer. Every other cookie type goes through the
 * normal lookup.
 */
package com.im.ijc.structurefiles;

import java.io.IOException;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.UniFileLoader;
import org.openide.loaders.XMLDataObject;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.text.DataEditorSupport;

public class XMLStructureFileDataObject extends XMLDataObject {

    private static final String IMAGE_ICON_BASE = "com/im/ijc/structurefiles/structure-file.gif";

    /**
     * Kept in a field so getCookie can return it without searching the cookie set.
     */
    private final StructureFileSupport support;

    public XMLStructureFileDataObject(FileObject pf, UniFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);

        CookieSet cookies = getCookieSet();
        support = new StructureFileSupport(getPrimaryEntry());
        cookies.add(support);
        cookies.add((Node.Cookie) DataEditorSupport.create(this, getPrimaryEntry(), cookies ));
    }

    @Override
    protected Node createNodeDelegate() {
        return new XMLStructureFileNode(this);
    }

    protected String getIconBase() {
        return IMAGE_ICON_BASE;
    }

    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> aClass) {
        if (aClass == OpenCookie.class) {
            // The class comparison is exact, so only requests for OpenCookie itself take this
            // path.
            return aClass.cast(support);
        }

        return super.getCookie(aClass);
    }

    public class XMLStructureFileNode extends DataNode {

        public XMLStructureFileNode(XMLStructureFileDataObject obj) {
            super(obj, Children.LEAF);
            setIconBaseWithExtension(getIconBase());
        }

        @Override
        public String getDisplayName() {
            // Shows the file name with its extension.
            return getDataObject().getPrimaryFile().getNameExt();
        }

    }

}
