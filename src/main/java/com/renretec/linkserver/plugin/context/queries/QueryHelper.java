/*
 * Turns a stored query into the format of its parameters and into the text to run, using the
 * query's parameterizer XML when the query is parameterized.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

public class QueryHelper {
    public static TableFormat createQueryFormat(Query query) throws ParameterizerException, SyntaxErrorException {
        // A query without parameters gets an empty format.
        if (query.isParameterized()) {
            Parameterizer par = ParameterizerFactory.fromXML(query.getParameterizer());
            return par.getFormat();
        } else {
            return new TableFormat(); // No variables inside query
        }
    }

    public static String createQueryText(Query query, ServerActionCommandProcessor processor)
            throws ParameterizerException, SyntaxErrorException {
        // A parameterized query gets its text from the parameterizer, which asks the user for
        // values through the given processor; otherwise the stored text is used as it is.
        if (query.isParameterized()) {
            Parameterizer par = ParameterizerFactory.fromXML(query.getParameterizer());
            return par.parameterize(Lsres.get().getString("sqlQueryEnterParameters"), "ls_queries_parameterized", processor);
        } else {
            return query.getQuery();
        }
    }
}
