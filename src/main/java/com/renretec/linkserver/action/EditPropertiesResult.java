/*
 * Wraps the string code returned by the processor's editProperties call as an action result.
 */
package com.renretec.linkserver.action;

public class EditPropertiesResult extends DefaultActionResult
{
    private final String code;
    
    public EditPropertiesResult(String code)
    {
        this.code = code;
    }
    
    public String getCode()
    {
        return code;
    }
}
