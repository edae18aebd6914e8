/*
 * Builds an in-memory context with two variable definitions, one in group "custom" and one in
 * "custom/subgroup", and loads them into a PropertiesEditor limited to "custom". It checks the
 * grouped model, edits the subgroup variable's cell and saves. It then expects the variable's
 * setter to receive the edited value. A latch and a holder carry the setter callback's result back
 * to the test thread.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.TestEncodingUtils;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestPropertiesEditor extends ComponentTestCase
{
    
    
    
    public void testPropertiesEditor() throws Exception{
        final Context con = new AbstractContext("test") {
        };
        new DefaultContextManager(con, false);
        
        VariableDefinition complex = new VariableDefinition("complex", TestEncodingUtils.TEST_TABLE_FORMAT, true, true, "Complex Variable", "custom");
        complex.setDefaultValue(new DataTable(TestEncodingUtils.TEST_TABLE_FORMAT, 10));
        con.addVariableDefinition(complex);
        
        final TableFormat simpleFormat = new TableFormat(1, 1, FieldFormat.create("field", 'I'));
        // The table format allows exactly one record with one integer field, which the record and
        // field count assertions below rely on; the nested group name is what makes this variable
        // land in a subgroup.
        VariableDefinition simple = new VariableDefinition("simple", simpleFormat, true, true, "Simple Variable", ContextUtils.createGroup("custom", "subgroup"));
        
        final CountDownLatch latch = new CountDownLatch(1);
        final Holder<DataTable> holder = new Holder<DataTable>();
        
        // Runs when the editor saves: counting down releases the waiting test thread, and the
        // holder keeps the table that was written so it can be checked afterwards.
        simple.setSetter(new VariableSetter()
        {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
                    throws ContextException
            {
                latch.countDown();
                holder.put(value);
                return true;
            }
        });
        
        con.addVariableDefinition(simple);
        // The last argument restricts the editor to the "custom" group, so both variables are
        // expected to appear under one root.
        PropertiesEditor pe = new PropertiesEditor(null, con, null, null, false, false, false, false, "custom");
        pe.load();
        
        Thread.currentThread();
        // Fixed pause so that load can fill the model before the groups are read; a slower load
        // would leave the group lists short and fail the size assertions.
        Thread.sleep(1000);
        
        // Expected shape: the root group holds the complex variable as its only entity and
        // "subgroup" as its only subgroup, which in turn holds the simple variable.
        EntityGroupInfo<ClientPropertyInfo> gi = pe.getModel().getGroups();
        assertEquals(1, gi.getEntities().size());
        assertEquals(1, gi.getSubgroups().size());
        
        // The editor has to be fetched before getEditor returns the table shown for that entity.
        gi.getEntities().get(0).fetchEditor(pe);
        DataTable dt = gi.getEntities().get(0).getEditor().getDataTable();
        assertEquals(complex.getDefaultValue(), dt);
        
        EntityGroupInfo<ClientPropertyInfo> sgi = gi.getSubgroups().get(0);
        assertEquals("subgroup", sgi.getName());

        sgi.getEntities().get(0).fetchEditor(pe);
        DataTableEditor sdte = sgi.getEntities().get(0).getEditor();
        DataTable sdt = sdte.getDataTable();    
        assertEquals(1, sdt.getRecordCount().intValue());
        assertEquals(1, sdt.getFieldCount());

        
        // Writes to row 0, column 0 of the underlying table model; save must follow so that the
        // change reaches the setter.
        sdte.getOriginalTableModel().setValueAt(1234, 0, 0);
        pe.save();
        
        // Waits at most five seconds; a timeout does not fail by itself, but the assertion then
        // fails because the holder stays empty.
        latch.await(5, TimeUnit.SECONDS);
        assertEquals(1234, holder.get().get());
        
    }
    
    
}
