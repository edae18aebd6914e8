/*
 * Stores each property's DataTable as one text file on disk, found by entity reference. A context
 * such as "a.b" maps to the folder base/a/b, and property "p" maps to the file p.tbl inside it.
 * Every public method goes through getFolder and getFile for this mapping. Saving writes the
 * encoded table as UTF-8, and loading detects the charset of the bytes before decoding them.
 * Delete and move work on a whole context folder, so child contexts, which are subfolders, go
 * along with it.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.PropertyDao;

import java.io.File;
import java.io.IOException;

public class FilePropertyDao implements PropertyDao {
    private static final String PROPERTY_FILE_EXTENSION = ".tbl";

    private final File baseFolder;

    public FilePropertyDao(File baseFolder) {
        super();
        this.baseFolder = baseFolder;
        // Creates the whole root path, parents included, if it is absent.
        this.baseFolder.mkdirs();
    }

    @Override
    public void saveDataTable(EntityReference er, DataTable table) throws DaoException {
        try {
            File folder = getFolder(er);
            // A context folder is first made when a table is saved, so contexts that never save
            // leave no folder.
            folder.mkdirs();
            File file = getFile(folder, er.getProperty());
            // The table is written as UTF-8 bytes, and getDataTable detects the charset rather
            // than assuming it.
            FileUtils.writeFile(file, table.encode(false).getBytes(StringUtils.UTF8_CHARSET));
        } catch (IOException ex) {
            throw new DaoException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataTable getDataTable(EntityReference er) throws DaoException, ContextException {
        File file = getFile(er);
        // A property that was never saved, or has been removed, yields null rather than an
        // exception.
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = FileUtils.readFile(file);
            return new DataTable(new String(data, DataTableUtils.detectCharset(data)));
        } catch (IOException ex) {
            throw new DaoException(ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteDataTables(String context) throws DaoException, ContextException {
        File folder = getFolder(context);
        if (!folder.exists()) {
            // The context stored nothing
            return;
        }
        try {
            // cleanDirectory empties the folder recursively, so tables of child contexts are
            // removed too, for example "a.b.c" under "a.b". The empty folder is then deleted.
            org.apache.commons.io.FileUtils.cleanDirectory(folder);
            folder.delete();
        } catch (IOException ex) {
            throw new DaoException(ex.getMessage(), ex);
        }
    }

    @Override
    public void removeDataTable(EntityReference er, DataTable table) throws DaoException {
        File file = getFile(er);
        // The file is deleted by reference alone, and the table argument is not read. A missing
        // file raises no exception.
        file.delete();
    }

    @Override
    public void moveDataTables(String sourceContext, String targetContext) throws DaoException {
        File sourceFolder = getFolder(sourceContext);
        File targetFolder = getFolder(targetContext);
        if (!sourceFolder.exists()) {
            // The context stored nothing
            return;
        }
        // Commons IO moveDirectory throws an IOException if the target folder already exists, and
        // that exception is rethrown as a DaoException.
        try {
            // The source folder becomes the target's, with the folders of child contexts. Moving
            // "a.b" to "c" gives base/c.
            org.apache.commons.io.FileUtils.moveDirectory(sourceFolder, targetFolder);
        } catch (IOException ex) {
            throw new DaoException(ex.getMessage(), ex);
        }
    }

    @Override
    public void renameDataTables(String context, String oldName, String newName) throws DaoException {
        File folder = getFolder(context);
        File oldFile = getFile(folder, oldName);
        File newFile = getFile(folder, newName);
        // File.renameTo signals failure by returning false rather than by throwing. A missing old
        // file therefore leaves the folder as it was, and the call still returns normally.
        oldFile.renameTo(newFile);
    }

    private File getFile(EntityReference er) {
        File folder = getFolder(er);
        return getFile(folder, er.getProperty());
    }

    private File getFile(File folder, String name) {
        return new File(folder, getFileName(name));
    }

    private String getFileName(String name) {
        // A property named "status" is stored as "status.tbl". Rename names go through the same
        // mapping.
        return name + PROPERTY_FILE_EXTENSION;
    }

    private File getFolder(EntityReference er) {
        String context = er.getContext();
        return getFolder(context);
    }

    // Context path segments separated by dots become nested folders
    private File getFolder(String context) {
        // With "/" as the separator, the context "root.users.admin" gives base/root/users/admin.
        String folderPath = context.replace(".", File.separator);
        return new File(baseFolder, folderPath);
    }
}
