/*
 * Swing transfer handler for moving components in the GUI builder. On drag it exports the
 * component's context as a TransferableComponentContext, or starts no transfer when nothing can be
 * exported. The final canImport and importData both look up the renderer under the drop target and
 * the custom handler that renderer registers for the first offered data flavor. When that handler
 * accepts, canImport shows a drop comment and the cell occupation suggestor, and importData hands
 * the data to it. In every other case the subclass decides through canTransfer and transferData.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class MovableComponentTransferHandler extends TransferHandler
{
    
    public enum TransferredObject { EXISTING_COMPONENT, NEW_COMPONENT, COPY };
    
    private GUIBuilder guiBuilder;

    public MovableComponentTransferHandler(GUIBuilder guiBuilder)
    {        
        this.guiBuilder = guiBuilder;
    }

    @Override
    protected Transferable createTransferable(JComponent c)
    {
        // A null context yields a null Transferable, which tells TransferHandler that no drag
        // should start.
        WComponentContext ctx = WidgetComponentContextTransferHandler.exportComponentContext(guiBuilder, c);
        if (ctx != null)
        {
            return new TransferableComponentContext(ctx, guiBuilder);
        }
        return null;
    }

    @Override
    public final boolean canImport(TransferSupport support)
    {
        Transferable transferable = support.getTransferable();
        // With no flavors there is nothing to pick a custom handler by, so the drop is refused
        // before flavor zero is read.
        if (transferable.getTransferDataFlavors().length <= 0){
            return false;
        }
        
        AbstractEditorRenderer rend = ((WorkFormViewer)getGuiBuilder().getViewer()).getCorrespondingRenderer(support.getComponent());
        // Only the first offered flavor selects the custom handler; any later flavors are ignored.
        CustomTransferHandler cHandler = rend.getCustomTransferHandler(transferable.getTransferDataFlavors()[0]);

        // The drop action is adjusted on every call, before either path below decides acceptance.
        GUIEngineUtilities.changeDropAction(support, getGuiBuilder());      
        
        if (cHandler != null)
        {
            boolean accepted = cHandler.canImport(transferable);
            if (accepted)
            {
                String title = cHandler.getImportSuggest(transferable);
                if (title != null)
                {
                    guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
                }
                GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);
                
                DNDVariantsSuggestor.SuggestParameters params = 
                    new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(),
                                                               GUIBuilder.getDNDCursor(support, guiBuilder), sourceGui);
                guiBuilder.getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
                return accepted;
            }                        
            // A custom handler that declines does not veto the drop; the subclass still gets to
            // decide through canTransfer, just as when no handler exists.
            return canTransfer(rend, support);
        }
        return canTransfer(rend, support);
    }
    
    /**
     * Decides acceptance when the renderer has no custom handler for the flavor or that handler
     * declines.
     */
    public abstract boolean canTransfer(AbstractEditorRenderer rend, TransferSupport support);
    
    @Override
    public final boolean importData(TransferSupport info)
    {
        Transferable transferable = info.getTransferable();
        AbstractEditorRenderer renderer = getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent());

        CustomTransferHandler cHandler = renderer.getCustomTransferHandler(transferable.getTransferDataFlavors()[0]);

        // The custom handler is asked again at drop time; if it declines, transferData takes the
        // drop, mirroring the fallback in canImport.
        if (cHandler != null && cHandler.canImport(info.getTransferable()))
        {
            cHandler.doImport(transferable);
            return true;
        }
        
        return transferData(renderer, info);        
    }
    
    /**
     * Hook for drops that no custom handler takes; returns whether the data was imported.
     */
    public abstract boolean transferData(AbstractEditorRenderer renderer, TransferSupport info);

    public GUIBuilder getGuiBuilder()
    {
        return guiBuilder;
    }
}
