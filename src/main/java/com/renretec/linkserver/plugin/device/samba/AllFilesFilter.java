/*
 * An SmbFileFilter whose accept returns true for every file, so listings keep all entries.
 */
package com.renretec.linkserver.plugin.device.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class AllFilesFilter implements SmbFileFilter {

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return true;
    }
    
}
