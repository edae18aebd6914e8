/*
 * Carries dragged references between components as a Transferable offering two flavors. The custom
 * reference flavor yields each reference's image as a String array, and getTransferredReferences
 * rebuilds Reference objects from that array on the receiving side. The plain string flavor yields
 * only the context parts, printed as one string that text components can accept.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Represents the references transferred by drag and drop of the SystemTree.
 */
public class TransferableReferences implements Transferable {

    /**
     * Declared with String[] as its representation class, which matches what getTransferData
     * returns for this flavor.
     */
    public static final DataFlavor REFERENCE_FLAVOR = new DataFlavor(String[].class, "References");

    DataFlavor[] flavors = {REFERENCE_FLAVOR, DataFlavor.stringFlavor};

    /**
     * The varargs array is stored as given, not copied.
     */
    private Reference[] references;

    public TransferableReferences(Reference... references) {
        this.references = references;
    }

    @Override
    public synchronized DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i])) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(REFERENCE_FLAVOR)) {
            List<String> stpaths = new LinkedList<String>();
            for (Reference ref : references) {
                stpaths.add(ref.getImage());
            }
            return stpaths.toArray(new String[0]);
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            List<String> rpaths = new LinkedList<String>();
            for (Reference ref : references) {
                // References without a context are left out, so three references of which one
                // lacks a context produce a string with two entries.
                if (ref.getContext() != null)
                    rpaths.add(ref.getContext());
            }
            return StringUtils.print(rpaths);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    static public Reference[] getTransferredReferences(TransferHandler.TransferSupport ts) throws IOException, UnsupportedFlavorException {
        Transferable tr = ts.getTransferable();
        // The reference flavor is requested directly, so a Transferable that lacks it fails here
        // with one of the declared exceptions.
        String[] transferredContextName = (String[]) tr.getTransferData(TransferableReferences.REFERENCE_FLAVOR);
        Reference[] transferred = new Reference[transferredContextName.length];
        for (int i = 0; i < transferredContextName.length; i++)
            transferred[i] = new Reference(transferredContextName[i]);
        return transferred;
    }
}
