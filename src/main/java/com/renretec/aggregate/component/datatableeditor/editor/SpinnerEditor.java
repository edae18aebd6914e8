/*
 * Edits numeric cells with a spinner whose number model takes its bounds from the field's limits
 * validator. The number text is drawn left-aligned.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.jidesoft.grid.SpinnerCellEditor;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.util.List;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Formatted spinner editor for simple number field format
 */
public class SpinnerEditor extends SpinnerCellEditor {

    public SpinnerEditor(FieldFormat ff) {
        SpinnerNumberModel model = new SpinnerNumberModel();

        List<FieldValidator> validators = ff.getValidators();
        // Each LimitsValidator sets both bounds, so with several of them the last one wins. With
        // none, the model keeps its defaults: no bounds and a step of 1.
        for (FieldValidator fv : validators) {
            if (fv instanceof LimitsValidator) {
                LimitsValidator lv = (LimitsValidator) fv;
                model.setMinimum(lv.getMin());
                model.setMaximum(lv.getMax());
            }
        }
        // The spinner is built by the superclass, so its model is swapped in here once the bounds
        // are known.
        getSpinner().setModel(model);
    }

    @Override
    protected void customizeSpinner() {
        // The cast assumes the spinner still uses a JSpinner.DefaultEditor, which is what exposes
        // the text field.
        super.customizeSpinner();
        ((JSpinner.DefaultEditor) getSpinner().getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
    }

}
