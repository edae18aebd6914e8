/*
 * Runs a dialog where the user picks a function, filtered by category, from rows that
 * ExpressionBuilder supplies. Both the rows and the category list are loaded on first use and then
 * cached for the life of the instance. showDialog clears the previous result and registers a close
 * listener. functionSelected records the chosen row, and pressing OK builds a call text from that
 * row. After the dialog closes, the listener passes this text to the page's
 * insertOperationIntoExpression script.
 */
package com.renretec.web.model;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.faces.event.ActionEvent;

import org.icefaces.ace.component.datatable.DataTable;
import org.icefaces.ace.event.SelectEvent;
import org.icefaces.ace.util.ComponentUtils;

public class FunctionChooser extends AbstractRenderable {

    private static final String ALL_CATEGORIES_CAPTION = "All";
    private static final String FUNCTIONS_ID = "functions";

    /**
     * In each row, element 0 followed by "(" and element 1 and ")" forms the inserted text, and
     * element 3 is the category.
     */
    private Vector<Vector<String>> functions;
    private List<String> categories;
    private Vector<String> selectedFunctionInfo;
    private String selectedCategory;
    private String result;

    public FunctionChooser(SessionContext sessionContext) {
        super(sessionContext);
        FACELET = "editor/functions-dialog.xhtml";
    }

    public List<String> getCategories() {
        // Built once: distinct categories in first-seen order, then the "All" entry, then sorted
        // with case-sensitive String ordering. Rows in categories "Math", "Date", "Math" give
        // ["All", "Date", "Math"].
        if (categories == null) {
            categories = new ArrayList<String>();
            for (Vector<String> functionInfo : getFunctions()) {
                String category = functionInfo.get(3);
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }
            categories.add(ALL_CATEGORIES_CAPTION);
            
            Collections.sort(categories, new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
                
            });

        }

        return categories;
    }

    public Vector<Vector<String>> getFunctions() {
        if (functions == null) {
            // Fetched only once, so later changes in ExpressionBuilder are not seen by this
            // instance.
            functions = ExpressionBuilder.getFunctionsForChooser();
        }
        return functions;
    }

    public void showDialog(ActionEvent e) {
        // Cancel or closing without OK leaves this null, so the close listener inserts nothing.
        result = null;

        OkCancelButtons dialogButtons = new OkCancelButtons(getSessionContext()) {

            // Always returns true, so OK is never blocked. With no row selected, result stays
            // null. A row ["f", "a, b", ...] gives "f(a, b)".
            public boolean additionalOkCondition() {
                if (selectedFunctionInfo != null) {
                    result = selectedFunctionInfo.get(0) + "(" + selectedFunctionInfo.get(1) + ")";
                }

                return true;
            }
        };

        // A new close listener is added on every showDialog call; close() notifies and then drops
        // it, so only the current opening's listener fires.
        this.addCloseListener(new RenderableClosedListener() {

            @Override
            public void renderableClosed() {
                if (FunctionChooser.this.getResult() != null) {
                    // The result is placed inside a single-quoted JavaScript string literal.
                    Utilities.executeJavaScript(getSessionContext(), "insertOperationIntoExpression('" + FunctionChooser.this.getResult() + "');", true);
                }
            }
        });

        Utilities.showDialog(sessionContext, this, dialogButtons, null, true);
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(String category) {
        selectedCategory = category;
    }

    public String getResult() {
        return result;
    }

    public void categorySelected(SelectEvent e) {
        String category = (String) e.getObject();
        // Choosing "All" stores an empty string instead of the caption. applyFilters then re-runs
        // the functions table's filtering with the new category.
        setSelectedCategory(ALL_CATEGORIES_CAPTION.equals(category) ? "" : category);
        // The functions table is looked up by id under the parent of the category table that
        // raised the event.
        DataTable table = (DataTable) ComponentUtils.findComponent(((DataTable) e.getSource()).getParent(), FUNCTIONS_ID);
        table.applyFilters();
    }

    public void functionSelected(SelectEvent e) {
        // Not cleared by showDialog, so reopening and pressing OK without a new pick inserts the
        // previously selected function again.
        selectedFunctionInfo = (Vector<String>) e.getObject();
    }

    public String getCategoryCaption() {
        return Pres.get().getString("fCategory");
    }

    public String getDeclarationCaption() {
        return Pres.get().getString("fDeclaration");
    }

    public String getFunctionsId() {
        return FUNCTIONS_ID;
    }

    public String getTitle() {
        return Pres.get().getString("dteFunctionChooser");
    }

    public String getIcon() {
        return null;
    }
}
