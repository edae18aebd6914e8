/*
 * User import variant that lets name and description be mapped even when hidden or read-only.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class ImportUsersAction extends ImportAction {

    @Override
    protected boolean isNotAllowedField(FieldFormat ff) {
        return super.isNotAllowedField(ff) && !ff.getName().equals("name")
                && !ff.getName().equals("description");
    }

}
