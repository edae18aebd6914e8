/*
 * Field names and table formats for what a Samba device reports. There are single-record attribute
 * and contents tables for a file or a folder, and a table with one record per folder entry.
 * SambaMonitor fills records in these formats, and SambaDeviceDriver uses them as variable
 * formats.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;

public class SambaMonitoringResult {

    /**
     * Size and modification time are shared by the file and folder attribute formats.
     */
    public static final String VF_SIZE = "size";
    public static final String VF_MODIFICATION_TIME = "modificationTime";
    public static final String VF_CONTENTS = "contents";
    public static final String VF_CHECKSUM = "checksum";

    public static final String VF_FILE_COUNT = "fileCount";

    public static final String VF_ITEM_TYPE = "itemType";
    public static final String VF_ITEM_PATH = "itemPath";
    public static final String VF_ITEM_SIZE = "itemSize";

    /**
     * Built by an instance initializer in an anonymous subclass. The checksum is the only nullable
     * file attribute, and the size label here comes from Cres, while the folder format takes it
     * from Lres.
     */
    public static final TableFormat VFT_FILE_ATTRIBUTES = new TableFormat( 1, 1 ) {
        {
            addField( FieldFormat.create( VF_MODIFICATION_TIME, 'D', Lres.get().getString( "lastModificationTime" ) ) );
            addField( FieldFormat.create( VF_SIZE, 'L', Cres.get().getString( "size" ) ).setEditor( "bytes" ) );
            addField( FieldFormat.create( VF_CHECKSUM, 'L', Lres.get().getString( "checksum" ) ).setNullable( true ) );
        }
    };

    /**
     * Holds one string field shown with the text editor; setContents reads it back under
     * VF_CONTENTS.
     */
    public static final TableFormat VFT_FILE_CONTENTS = new TableFormat( 1, 1 );
    static {
        FieldFormat fieldFormat = FieldFormat.create( VF_CONTENTS, 'S', Lres.get().getString( "contents" ) );
        fieldFormat.setEditor( "text" );

        VFT_FILE_CONTENTS.addField( fieldFormat );
    }

    /**
     * Size and file count are nullable because SambaMonitor leaves them null when contents are not
     * read.
     */
    public static final TableFormat VFT_FOLDER_ATTRIBUTES = new TableFormat( 1, 1 );
    static {
        VFT_FOLDER_ATTRIBUTES.addField( FieldFormat.create( VF_MODIFICATION_TIME, 'D', Lres.get().getString( "lastModificationTime" ) ) );
        VFT_FOLDER_ATTRIBUTES.addField( FieldFormat.create( VF_SIZE, 'L', Lres.get().getString( "size" ) ).setNullable( true ).setEditor( "bytes" ) );
        VFT_FOLDER_ATTRIBUTES.addField( FieldFormat.create( VF_FILE_COUNT, 'I', Lres.get().getString( "fileCount" ) ).setNullable( true ) );
    }

    /**
     * Uses the no-argument constructor, unlike the other formats; createFolderContentsDataTable
     * adds one record per listed entry.
     */
    public static final TableFormat VFT_FOLDER_CONTENTS = new TableFormat();
    static {
        // itemType is a boolean shown through a fixed selection where true is folder and false is
        // file; no other values can be added.
        VFT_FOLDER_CONTENTS.addField( FieldFormat.create( VF_ITEM_TYPE, 'B', Lres.get().getString( "itemType" ) ).
                setSelectionValues( new HashMap<Object, String>() {
                    {
                        put( true, Lres.get().getString( "folder" ) );
                        put( false, Lres.get().getString( "file" ) );
                    }
                } ).setExtendableSelectionValues( false ) );

        VFT_FOLDER_CONTENTS.addField( FieldFormat.create( VF_ITEM_PATH, 'S', Lres.get().getString( "itemRelativePath" ) ) );
        // Nullable because folder rows get no size.
        VFT_FOLDER_CONTENTS.addField( FieldFormat.create( VF_ITEM_SIZE, 'L', Lres.get().getString( "itemSize" ) ).setNullable( true ).setEditor( "bytes" ) );
    }
}
