/*
 * Evaluates expressions against a single data record, and before each evaluation checks that the
 * record's format fits the processor's table format.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

public class ExpressionProcessor {

  private TableFormat tableFormat;

  protected ExpressionProcessor(TableFormat tableFormat) {
    if (tableFormat == null) {
      throw new IllegalArgumentException("tableFormat is null");
    }

    this.tableFormat = tableFormat;
  }

  public TableFormat getTableFormat() {
    return tableFormat;
  }

  public Object evaluateExpression(String expr, DataRecord data) throws SyntaxErrorException {
    checkData(data);
    DefaultReferenceResolver res = new DefaultReferenceResolver();
    // Wraps the record in a one-row table set as the default table, so references in the
    // expression resolve against its fields.
    res.setDefaultTable(new SimpleDataTable(data));
    Evaluator e = new Evaluator(res);
    try {
      return e.evaluate(new Expression(expr));
    } catch (Exception ex) {
      throw new SyntaxErrorException(ex.getMessage(), ex);
    }
  }

  protected void checkData(DataRecord data) {
    if (data == null) {
      throw new IllegalArgumentException("data is null");
    }

    // A non-null message from extendMessage means the formats don't fit and becomes the exception
    // text, and null lets the record pass.
    String msg = data.getFormat().extendMessage(tableFormat);

    if (msg != null) {
      throw new IllegalArgumentException("Illegal format: " + msg);
    }
  }
}
