/*
 * Keeps undo/redo history for the GUI builder as a list of widget snapshots, each cloned from
 * guiBuilder.getWidget(), plus one description per snapshot and an index of the current one.
 * addChangesStep records a snapshot, while undo and redo move the index and reopen that snapshot.
 * They also keep the work-pane selection by resource ID where the IDs still exist. The class also
 * queues components whose size must be revalidated, parents ahead of children. The queue is
 * flushed in reverse order, either at once or later by the worker that runs after each recorded
 * step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

public class TemplateChangesManager {

    private GUIBuilder guiBuilder;

    /**
     * steps and stepNames always change together, so index i in one matches index i in the other;
     * the step at index 0 is the initial state and has a null name.
     */
    private List<WidgetTemplate> steps = new ArrayList<WidgetTemplate>();

    private List<String> stepNames = new ArrayList<String>();
    private int currentStepNumber = 0;

    /**
     * Set while undo or redo reopens a template, so that any addChangesStep call made meanwhile
     * records nothing.
     */
    private boolean workingNow;

    /**
     * When true, addChangesStep records nothing and deferComponentSizeRevalidation only queues
     * components without flushing them.
     */
    private boolean stopSaves;

    public static final String REDO_OPERATION_TITLE = "[" + Pres.get().getString("gbRedo") + "]";
    public static final String UNDO_OPERATION_TITLE = "[" + Pres.get().getString("gbUndo") + "]";

    private LinkedList<WComponent> deferedComponents = new LinkedList<WComponent>();

    private List<String> selectedIDs;

    private boolean deferedRevalidationsStarted = false;
    
    /**
     * Started after each recorded step: it flushes queued size revalidations and then refreshes
     * the toolbar buttons for the current selection.
     */
    private AggreGateSwingWorker afterStepWorker;

    public TemplateChangesManager(GUIBuilder _guiBuilder) throws ParserConfigurationException {
        guiBuilder = _guiBuilder;
        afterStepWorker = new AggreGateSwingWorker() {

            public void run() {
                TemplateChangesManager.this.doDeferedRevalidations();
                TemplateChangesManager.this.guiBuilder.getToolBar().buttonsEnabledForElements(TemplateChangesManager.this.guiBuilder.getWorkPane().getSelectedNodes());
            }
        };
        // Records the starting widget as step 0, so canUndo() is false until a further step is
        // added.
        addChangesStep(null);
    }
    
    /**
     * Before adding, it drops every step after the current one, discarding the redo branch. For
     * example, with 5 steps and current index 2, indexes 4 and 3 are removed, the new snapshot
     * becomes index 3, and the current index moves to 3.
     */
    public void addChangesStep(String description) {
        if (!workingNow && !stopSaves) {
            if (currentStepNumber < steps.size() - 1) {
                int count = steps.size();
                for (int i = count - 1; i > currentStepNumber; i--) {
                    steps.remove(i);
                    stepNames.remove(i);
                }
            }
            try {
                steps.add(steps.size(), guiBuilder.getWidget().clone());
                stepNames.add(description);
                currentStepNumber = steps.size() - 1;
            } catch (Exception e) {
                guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSaveTemplChangs"), e);
            }
            
            afterStepWorker.start();
        }
    }

    public void redo() {

        if (!canRedo()) {
            throw new IllegalStateException("Can not redo because there is no steps ahead");
        }

        // The selection is read before openTemplate replaces the work pane's content, then
        // reapplied afterwards.
        saveSelectedResourceIDs();
        workingNow = true;
        currentStepNumber++;
        // The stored snapshot is cloned again before opening, in the same way it was cloned when
        // saved.
        guiBuilder.openTemplate(steps.get(currentStepNumber).clone(), false, true, null);
        restoreSelectedResourceIDs();
        workingNow = false;
        guiBuilder.getToolBar().buttonsEnabledForElements(guiBuilder.getWorkPane().getSelectedNodes());
    }

    public WidgetTemplate getCurrentStep() {
        return steps.get(currentStepNumber);
    }

    public void undo() {
        if (!canUndo()) {
            throw new IllegalStateException("Can not undo because there is no steps done");
        }

        saveSelectedResourceIDs();
        workingNow = true;
        currentStepNumber--;
        guiBuilder.openTemplate(steps.get(currentStepNumber).clone(), true, true, null);
        restoreSelectedResourceIDs();
        workingNow = false;
        guiBuilder.getToolBar().buttonsEnabledForElements(guiBuilder.getWorkPane().getSelectedNodes());
    }

    /**
     * Keeps only saved IDs that still resolve in the data model of the reopened template. The
     * first one replaces the selection; the flag passed for each later ID is true, which adds it
     * to the selection.
     */
    private void restoreSelectedResourceIDs() {

        Set<String> realIds = new HashSet<String>();

        for (String id : selectedIDs) {
            if (guiBuilder.getDataModel().getResourceByID(id) != null) {
                realIds.add(id);
            }
        }

        if (realIds.size() == 0) {
            realIds.add("");
        }

        boolean firstID = true;

        for (String id : realIds) {

            if (guiBuilder.getDataModel().getResourceByID(id) != null) {
                guiBuilder.setSelectedResourceID(id, !firstID, true, true);
                if (firstID) {
                    firstID = false;
                }
            }

        }

    }

    private void saveSelectedResourceIDs() {
        selectedIDs = new LinkedList<String>();

        for (TemplateResourcesTreeModel.TemplateResourceNode el : guiBuilder.getWorkPane().getSelectedNodes()) {
            selectedIDs.add(el.getResource().getID());
        }
    }

    /**
     * Step 0 is the initial state, so there is nothing to undo there.
     */
    public boolean canUndo() {
        if (currentStepNumber == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean canRedo() {
        if (currentStepNumber == steps.size() - 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The name given is that of the current step, which is the change an undo would revert.
     */
    public String getUndoDescription() {
        if (currentStepNumber != 0) {
            return UNDO_OPERATION_TITLE + " " + stepNames.get(currentStepNumber);
        }
        return null;
    }

    /**
     * The name given is that of the next step, which is the change a redo would reapply.
     */
    public String getRedoDescription() {
        if (currentStepNumber < stepNames.size() - 1) {
            return REDO_OPERATION_TITLE + " " + stepNames.get(currentStepNumber + 1);
        }
        return null;
    }

    public boolean isStopSaves() {
        return stopSaves;
    }

    public void setStopSaves(boolean stopSaves) {
        this.stopSaves = stopSaves;
    }

    /**
     * Resize or repaint of components that has same parents could have
     * interference. If you sequentially set size and after it location for
     * properties "width","x" and "height","y" revalidations and repaint calls
     * and layout updates can be executed during same time of EDT and produce
     * errors. Actually no changes in code are required for updating location of
     * component cause each change of location can produce start of fallow
     * component updates : setComponentBounds-> scrollPanR.setIgnoreResize ->
     * ComponentEditor.width/height -> titleEditor.width/height ->
     * directEditor.width/height* -> fireComponentProperty* -> scrollPan -> *This
     * updates request also x and y update. So if only component's width and
     * height will be changed by code, this defered revalidations will be fired
     * automatically after all width/height and x/y updates from "stack
     * revalidations waves".
     * 
     * 
     * @param component
     */
    public void deferComponentSizeRevalidation(WComponent component) {

        // Ignores calls made while a flush is running, such as those set off by
        // componentPropertyChanged, so the queue is not changed during the loop.
        if (deferedRevalidationsStarted) {
            return;
        }

        if (isStopSaves()) {
            putToDeferedComponents(component);
        } else {
            putToDeferedComponents(component);

            doDeferedRevalidations();
        }

    }

    /**
     * The queue holds parents before children, so walking it from the end revalidates children
     * first. Each renderer gets a "width" property change, and the queue is replaced with an empty
     * list once the loop ends.
     */
    private synchronized void doDeferedRevalidations() {

        deferedRevalidationsStarted = true;

        for (int i = deferedComponents.size() - 1; i >= 0; i--) {
            AbstractEditorRenderer rend = guiBuilder.getComponentRenderer(deferedComponents.get(i));

            if (rend != null) {
                rend.componentPropertyChanged("width");
            }

        }

        deferedComponents = new LinkedList<WComponent>();
        deferedRevalidationsStarted = false;
    }

    /**
     * Adds each missing ancestor first, then inserts the component just after its parent. For
     * example, with root R, panel P and button B, queuing B yields [R, P, B], and the flush then
     * visits B, P, R. A component already queued is skipped.
     */
    private synchronized void putToDeferedComponents(WComponent component) {

        if (!deferedComponents.contains(component)) {
            WContainer parent = WidgetComponentUtils.getComponentParent(component, guiBuilder.getWidget());

            if (parent != null) {
                putToDeferedComponents(parent);

                deferedComponents.add(deferedComponents.indexOf(parent) + 1, component);
            } else {
                deferedComponents.add(0, component);
            }
        }

    }

    /**
     * Replaces the newest snapshot, which need not be the current one, with a clone of the present
     * widget, leaving the names and the current index unchanged.
     */
    public void rewriteLastStep() {
        steps.set(steps.size() - 1, guiBuilder.getWidget().clone());
    }

}
