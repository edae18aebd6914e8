/*
 * Turns a filter-settings table into a java.io.FileFilter for the folder driver. FORMAT_FILTER
 * declares the fields. Its bindings and naming expression follow the same order of checks as
 * createFilter, so only the field createFilter will read stays visible, and the table's name
 * states the choice made. createFilter reads the table through rec() on each call and returns a
 * new filter.
 */
package com.renretec.linkserver.plugin.device.folder;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.file.AllFilesFilter;

import java.io.FileFilter;

public class FileFilterFactory
{
    private static final String FIELD_ALL_FILES = "includeAll";
    private static final String FIELD_USE_REGEXP = "useRegExp";
    private static final String FIELD_REGEXP = "regExp";
    private static final String FIELD_WILDCARD = "wildcard";
    
    /**
     * Shared with FolderDeviceDriver, which nests a table of this format as its filesToInclude
     * property.
     */
    static final TableFormat FORMAT_FILTER=new TableFormat(1,1);
    
    static
    {
        FORMAT_FILTER.addField(FieldFormat.create(FIELD_ALL_FILES,'B',"Include All Files",true));
        FORMAT_FILTER.addField(FieldFormat.create(FIELD_USE_REGEXP,'B',"Use Regular Expressions",false));
        FORMAT_FILTER.addField(FieldFormat.create(FIELD_REGEXP,'S',"Regular Expression",".*"));
        FORMAT_FILTER.addField(FieldFormat.create(FIELD_WILDCARD, 'S', "Wildcard Expression", "*.*"));

        // Each binding hides a field unless createFilter would read it: the flag is hidden when
        // all files are included, and each pattern is hidden when the other one is in use.
        FORMAT_FILTER.addBinding("useRegExp#hidden","{"+FIELD_ALL_FILES+"}");
        FORMAT_FILTER.addBinding("regExp#hidden","{"+FIELD_ALL_FILES+"} || ! {"+FIELD_USE_REGEXP+"}");
        FORMAT_FILTER.addBinding("wildcard#hidden","{"+FIELD_ALL_FILES+"} || {"+FIELD_USE_REGEXP+"}");

        // Example: includeAll false, useRegExp true and regExp a.* name the table "RegExp: a.*".
        FORMAT_FILTER.setNamingExpression("{"+FIELD_ALL_FILES+"}?'All Files':({"+FIELD_USE_REGEXP+"} ? 'RegExp: ' + {"+FIELD_REGEXP+"} : 'Wildcard: ' + {"+FIELD_WILDCARD+"})");
    }

    public static FileFilter createFilter(DataTable filesToIncludeTable)
    {
        // Include-all is checked first, so any stored pattern is ignored while it is true;
        // otherwise useRegExp picks between the regular expression and the wildcard.
        if(getIncludeAllFiles(filesToIncludeTable))
            return new AllFilesFilter();
        
        if(getUseRegExp(filesToIncludeTable))
            return new RegExpFileFilter(getRegExp(filesToIncludeTable));
        else
            return new WildcardFileFilter(getWildcard(filesToIncludeTable));
    }

    private static Boolean getIncludeAllFiles(DataTable filesToIncludeTable)
    {
        return filesToIncludeTable.rec().getBoolean(FIELD_ALL_FILES);
    }

    private static Boolean getUseRegExp(DataTable filesToIncludeTable)
    {
        return filesToIncludeTable.rec().getBoolean(FIELD_USE_REGEXP);
    }

    private static String getRegExp(DataTable filesToIncludeTable)
    {
        return filesToIncludeTable.rec().getString(FIELD_REGEXP);
    }

    private static String getWildcard(DataTable filesToIncludeTable)
    {
        return filesToIncludeTable.rec().getString(FIELD_WILDCARD);
    }    
}
