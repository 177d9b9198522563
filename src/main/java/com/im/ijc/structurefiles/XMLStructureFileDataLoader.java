/*
 * Registers files with the XML structure MIME type and wraps each in an
 * XMLStructureFileDataObject, so XML structure files get the same viewer as plain ones.
 */
package com.im.ijc.structurefiles;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class XMLStructureFileDataLoader extends UniFileLoader {

    public static final String REQUIRED_MIME = "text/x-cxn-marvin-structure+xml";

    private static final long serialVersionUID = 1L;

    public XMLStructureFileDataLoader() {
        // Must name the class that createMultiObject returns.
        super("com.im.ijc.structurefiles.XMLStructureFileDataObject");
    }

    @Override
    protected String defaultDisplayName() {
        return NbBundle.getMessage(XMLStructureFileDataLoader.class, "LBL_XMLStructureFile_loader_name");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Recognition relies on this MIME type alone.
        getExtensions().addMimeType(REQUIRED_MIME);
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new XMLStructureFileDataObject(primaryFile, this);
    }

    @Override
    protected String actionsContext () {
        // Actions for these files are read from this MIME-specific folder.
        return "Loaders/" + REQUIRED_MIME + "/Actions";
    }

}
