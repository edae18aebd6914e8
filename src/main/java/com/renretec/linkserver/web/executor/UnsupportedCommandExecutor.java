/*
 * Fallback executor with an empty command name whose canExecute accepts every command it is
 * offered.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.linkserver.web.WebExecutor;

/*
 * Unsupported command stub.
 */
public class UnsupportedCommandExecutor extends WebExecutor
{
    /* Constructors */

    public UnsupportedCommandExecutor()
    {
        super("");
    }

    @Override
    public boolean canExecute(ActionCommand cmd)
    {
        return true;
    }
}
