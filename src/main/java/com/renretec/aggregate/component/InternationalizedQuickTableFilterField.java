/*
 * Replaces chosen JIDE QuickTableFilterField resource strings with texts from the client's Pres
 * bundle, and falls back to the library's own strings for every other key.
 */
package com.renretec.aggregate.component;

import com.jidesoft.grid.QuickTableFilterField;
import com.renretec.aggregate.client.Pres;

import java.util.HashMap;

import javax.swing.table.TableModel;

public class InternationalizedQuickTableFilterField extends QuickTableFilterField
{
    /**
     * Filled once when the class loads; the public map is shared by all instances, so a change
     * made through it applies to every field.
     */
    public static final HashMap<String, String> RESOURCES = new HashMap<String, String>();
    
    static
    {
        RESOURCES.put("Search.all", Pres.get().getString("fdAll"));
        RESOURCES.put("Search.allItem", Pres.get().getString("fdAllItem"));
        RESOURCES.put("Filter.caseSensitive.text", Pres.get().getString("fdCaseSensitive"));
        RESOURCES.put("Filter.caseInsensitive.text", Pres.get().getString("fdCaseInsensitive"));
        RESOURCES.put("Filter.useWildcards.text", Pres.get().getString("fdUseWildCards"));
        RESOURCES.put("Filter.useRegex.text", Pres.get().getString("fdUseRegularExpression"));
        RESOURCES.put("Filter.matchFromStart.text", Pres.get().getString("fdMatchFromStart"));
        RESOURCES.put("Filter.matchExactly.text", Pres.get().getString("fdMatchExactly"));
        RESOURCES.put("Filter.matchAnywhere.text", Pres.get().getString("fdMatchAnywhere"));
        RESOURCES.put("Filter.keepParentRow.text", Pres.get().getString("fdKeepParentRow"));
        RESOURCES.put("Filter.keepAllChildren.text", Pres.get().getString("fdKeepAllChildren"));
    }
    
    public InternationalizedQuickTableFilterField()
    {
    }

    /**
     * Passes the table model and the clearable column indices on to QuickTableFilterField.
     */
    public InternationalizedQuickTableFilterField(TableModel tableModel, int[] clearableColumns)
    {
        super(tableModel, clearableColumns);
    }
 
    @Override
    public String getResourceString(String key)
    {
        // A key missing from the map yields null, which defers to the superclass.
        String value = RESOURCES.get(key);
        
        return value != null ? value : super.getResourceString(key);
    }
}
