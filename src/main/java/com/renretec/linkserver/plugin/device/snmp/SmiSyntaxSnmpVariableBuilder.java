/*
 * Builds SNMP4J variables from text by creating an empty variable for a stored SMI syntax code and
 * then assigning the string to it.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Variable;

public class SmiSyntaxSnmpVariableBuilder extends AbstractSnmpVariableBuilder {

    protected int syntax;

    public SmiSyntaxSnmpVariableBuilder(String anId, String aDescription, Integer aSyntax) {
        super(anId, aDescription);
        // Unboxing the Integer argument throws NullPointerException when null is passed.
        syntax = aSyntax;
    }

    @Override
    public Variable createVaribleFor(String value) throws SnmpVariableCreationException {
        // createFromSyntax picks the variable class from the code; the assignment is kept in its
        // own method so a subclass can replace only that step, as the IP host builder does.
        Variable variable = AbstractVariable.createFromSyntax(syntax);
        setVariableValue(variable, value);
        return variable;
    }

    public void setVariableValue(Variable aVariable, String aValue) throws SnmpVariableCreationException {
        AssignableFromString assignable = (AssignableFromString) aVariable;

        if (assignable == null) {
            throw new SnmpVariableCreationException("Variables with syntax " + syntax + " are not string assignable");
        }

        // How the text is parsed depends on the setValue(String) of the concrete variable type.
        assignable.setValue(aValue);
    }

    public int getSyntax() {
        return syntax;
    }

}
