/*
 * Registers files whose MIME type is REQUIRED_MIME and wraps each recognized file in a
 * StructureFileDataObject, which can open it in the structure viewer.
 */
package com.im.ijc.structurefiles;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class StructureFileDataLoader extends UniFileLoader {

    public static final String REQUIRED_MIME = "text/x-cxn-marvin-structure";

    private static final long serialVersionUID = 1L;

    public StructureFileDataLoader() {
        // The representation class is named by string, so it must match the data object class this
        // loader creates.
        super("com.im.ijc.structurefiles.StructureFileDataObject");
    }
    @Override
    protected String defaultDisplayName() {
        return NbBundle.getMessage(StructureFileDataLoader.class, "LBL_StructureFile_loader_name");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Matching is by MIME type only; no file extensions are added here.
        getExtensions().addMimeType(REQUIRED_MIME);
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new StructureFileDataObject(primaryFile, this);
    }

    @Override
    protected String actionsContext () {
        // Context actions for these files are read from this MIME-specific folder.
        return "Loaders/" + REQUIRED_MIME + "/Actions";
    }

}
