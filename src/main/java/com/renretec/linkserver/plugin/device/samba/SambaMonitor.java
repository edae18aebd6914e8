/*
 * Reads and writes one SMB path for the device service. For a file it gives attributes
 * (modification time, size, Adler-32 checksum) and the text contents, and it can overwrite those
 * contents. For a folder it gives modification time, total size and entry count, or a table of
 * matching entries. Folder listings use the filter and recursive flag of the SambaService, and a
 * directory that fails to list counts as empty. Results use the formats in SambaMonitoringResult.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.IncrementalReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;

public class SambaMonitor {

    /**
     * The monitored path; every listing starts here, and every relative path is computed against
     * it.
     */
    private final SmbFile file;

    public SambaMonitor( SmbFile file ) {
        this.file = file;
    }

    /**
     * Chooses file or folder attributes by isFile. A MalformedURLException or UnknownHostException
     * is swallowed, and the method then returns null.
     */
    public DataTable getAttributesDataTable( SambaService service ) throws DeviceException, SmbException, ContextException {
        try {
            if ( file.isFile() ) {
                return getFileAttributesDataTable();
            } else {
                return getFolderAttributesDataTable( service );
            }
        } catch ( MalformedURLException ex ) {
        } catch ( UnknownHostException ex ) {
        }

        return null;
    }

    private DataTable getFolderAttributesDataTable( SambaService service ) throws SmbException, ContextException, DeviceException {
        DataRecord record = new DataRecord( SambaMonitoringResult.VFT_FOLDER_ATTRIBUTES );

        record.setValue( SambaMonitoringResult.VF_MODIFICATION_TIME, new Date( file.lastModified() ) );
        // Size and count are null unless the service reads contents. The size sums only file
        // entries, while the count also includes matching folders.
        record.setValue( SambaMonitoringResult.VF_SIZE, service.getReadContents() ? getTotalSize( getAllFiles( service.getFilter(), service.getRecursive() ) ) : null );
        record.setValue( SambaMonitoringResult.VF_FILE_COUNT, service.getReadContents() ? getAllFiles( service.getFilter(), service.getRecursive() ).size() : null );

        return record.wrap();
    }

    private DataTable getFileAttributesDataTable() throws SmbException, MalformedURLException, UnknownHostException {
        DataRecord record = new DataRecord( SambaMonitoringResult.VFT_FILE_ATTRIBUTES );

        record.setValue( SambaMonitoringResult.VF_MODIFICATION_TIME, new Date( file.lastModified() ) );
        record.setValue( SambaMonitoringResult.VF_SIZE, file.length() );

        // The checksum is computed over the whole file stream.
        SmbFileInputStream in = new SmbFileInputStream( file );
        record.setValue( SambaMonitoringResult.VF_CHECKSUM, FileUtils.makeChecksumAdler32( in ) );

        return record.wrap();
    }
    
    
    /**
     * A file gives its whole text in one record; a folder gives one row per entry from
     * getAllFiles.
     */
    public DataTable getContentsDataTable( SambaService service ) throws DeviceException, SmbException, ContextException {
        if ( file.isFile() ) {
            return getFileContentsDataTable();
        } else {
            return getFolderContentsDataTable( service );
        }
    }

    private DataTable getFolderContentsDataTable( SambaService service ) throws DeviceException, SmbException, ContextException {
        List<SmbFile> allFiles = getAllFiles( service.getFilter(), service.getRecursive() );
        DataTable contents = createFolderContentsDataTable( allFiles );

        return contents;
    }

    private DataTable getFileContentsDataTable() throws DeviceException {
        try {
            // The whole file is loaded into memory. An IOException becomes a DeviceException whose
            // message appends the cause's message to a localized prefix.
            String contents = readTextFile();

            DataRecord record = new DataRecord( SambaMonitoringResult.VFT_FILE_CONTENTS );
            record.addString( contents );

            return record.wrap();
        } catch ( IOException ex ) {
            throw new DeviceException( Lres.get().getString( "errReadingFileContents" ) + ex.getMessage(), ex );
        }
    }

    private String readTextFile() throws IOException {

        ByteArrayOutputStream str = new ByteArrayOutputStream();

        SmbFileInputStream in = new SmbFileInputStream( file );

        byte[] b = new byte[8192];

        int n;
        // Reads in 8192-byte chunks, stops when read returns 0 or -1, and decodes the collected
        // bytes once with the platform default charset.
        while ( ( n = in.read( b ) ) > 0 ) {
            str.write( b, 0, n );
        }
        in.close();

        // setContents encodes with the same default charset, so a read followed by a write uses
        // one charset.
        return str.toString();
    }

    /**
     * Adapts SmbRandomAccessFile to IncrementalReader.SeekableFile by passing seek, read and
     * length straight through, so the reader can position itself inside the remote file.
     */
    class RAFSeekableSambaFile implements IncrementalReader.SeekableFile {

        private final SmbRandomAccessFile file;

        RAFSeekableSambaFile( SmbRandomAccessFile file ) {
            this.file = file;
        }

        @Override
        public void seek( long pos ) throws IOException {
            file.seek( pos );
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            return file.read( b, off, len );
        }

        @Override
        public long length() throws IOException {
            return file.length();
        }
    }

    /**
     * Reads the contents through an IncrementalReader on a read-only random access handle. The
     * handle is closed in finally even when reading fails, and IO errors become a DeviceException
     * as in the plain read.
     */
    public DataTable getContentsDataTable( IncrementalReader reader ) throws DeviceException {

        try {

            SmbRandomAccessFile raf = new SmbRandomAccessFile( file, "r" );
            String contents;
            try {
                reader.setFile( new RAFSeekableSambaFile( raf ) );
                contents = reader.readFileToString();
            } finally {
                raf.close();
            }

            DataRecord record = new DataRecord( SambaMonitoringResult.VFT_FILE_CONTENTS );
            record.addString( contents );

            return record.wrap();
        } catch ( IOException ex ) {
            throw new DeviceException( Lres.get().getString( "errReadingFileContents" ) + ex.getMessage(), ex );
        }
    }

    public void setContents( DataTable value ) throws DeviceException {
        SambaService.LOGGER.debug( "Start setContents()" );
        
        try {
            // The path must first be a file and then writable. Either failure throws a
            // DeviceException naming the path, which the catch below wraps in another
            // DeviceException.
            if (!file.isFile() ) {
                throw new DeviceException( MessageFormat.format( Lres.get().getString( "errNotAtFile" ), file.getPath() ) );
            }

            if ( !file.canWrite() ) {
                throw new DeviceException( MessageFormat.format( Lres.get().getString( "errFileReadOnly" ), file.getPath() ) );
            }

            SmbFileOutputStream out = new SmbFileOutputStream( file );

            // The contents string from the first record is encoded with the platform default
            // charset and written in a single call.
            String str = value.rec().getString( SambaMonitoringResult.VF_CONTENTS );
            byte[] bytes = str.getBytes( Charset.defaultCharset() );

            out.write( bytes );

            out.close();
        } catch ( Exception ex ) {
            throw new DeviceException( ex );
        }
    }

    /**
     * Adds the filtered entries of this directory, then, if recursive, descends into every
     * subdirectory from an unfiltered listing. Folders the filter rejects are still walked.
     * Example: with a filter that accepts only names ending in .txt, a/b/c.txt is found even
     * though b is rejected.
     */
    private void addFilesInToFilteredBy( SmbFile smbfile, List<SmbFile> filesCollection, SmbFileFilter aFilter, boolean recursive ) throws DeviceException, SmbException {
        addFilesInToFilteredBy( smbfile, filesCollection, aFilter );

        if ( !recursive ) {
            return;
        }

        List<SmbFile> files = getFileList( smbfile, null );

        for ( SmbFile eachFile : files ) {
            if ( eachFile.isDirectory() ) {
                addFilesInToFilteredBy( eachFile, filesCollection, aFilter, recursive );
            }
        }
    }

    /**
     * One level only; entries are appended in listing order.
     */
    private void addFilesInToFilteredBy( SmbFile smbfile, List<SmbFile> filesCollection, SmbFileFilter aFilter ) {
        List<SmbFile> files = getFileList( smbfile, aFilter );

        for ( SmbFile eachFile : files ) {
            filesCollection.add( eachFile );
        }
    }

    /**
     * A null filter lists everything. An SmbException while listing gives an empty list instead of
     * propagating, so one unreadable directory does not stop the walk.
     */
    private List<SmbFile> getFileList( SmbFile smbfile, SmbFileFilter aFilter ) {
        try {
            SmbFile[] array = aFilter == null ? smbfile.listFiles() : smbfile.listFiles( aFilter );
            return Arrays.asList( array );
        } catch ( SmbException ex ) {
            return new LinkedList<SmbFile>();
        }
    }

    private List<SmbFile> getAllFiles( SmbFileFilter aFilter, boolean recursive ) throws DeviceException, SmbException {
        // The walk starts at the monitored path, which is not itself added; only entries beneath
        // it are.
        List<SmbFile> allFiles = new LinkedList<SmbFile>();
        addFilesInToFilteredBy( file, allFiles, aFilter, recursive );

        return allFiles;
    }

    private Long getTotalSize( List<SmbFile> files ) throws SmbException {
        // Folder entries are skipped. Example: files of 100 and 250 bytes plus one folder give
        // 350.
        long size = 0;

        for ( SmbFile eachFile : files ) {
            if ( eachFile.isFile() ) {
                size += eachFile.length();
            }
        }

        return size;
    }

    private DataTable createFolderContentsDataTable( List<SmbFile> files ) throws SmbException {
        DataTable dt = new DataTable( SambaMonitoringResult.VFT_FOLDER_CONTENTS );

        for ( SmbFile eachFile : files ) {
            DataRecord record = dt.addRecord();

            // itemType is true for folders, and folders get no itemSize value.
            boolean isFolder = eachFile.isDirectory();

            record.setValue( SambaMonitoringResult.VF_ITEM_TYPE, isFolder );
            record.setValue( SambaMonitoringResult.VF_ITEM_PATH, getRelativePath( eachFile ) );

            if ( !isFolder ) {
                record.setValue( SambaMonitoringResult.VF_ITEM_SIZE, eachFile.length() );
            }
        }

        return dt;
    }

    public String getRelativePath( SmbFile eachFile ) {
        String path = file.getPath();
        String fullPath = eachFile.getPath();
        // SMB URLs use forward slashes as separators
        String prefix = path + ( path.endsWith( "/" ) ? "" : "/" );

        if ( !fullPath.startsWith( prefix ) ) {
            return fullPath;
        }

        return fullPath.substring( prefix.length() );
    }

}
