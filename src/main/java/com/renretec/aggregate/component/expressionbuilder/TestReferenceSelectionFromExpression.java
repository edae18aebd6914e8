/*
 * JUnit tests of ExpressionBuilder.getReferenceFromExpression, which picks a reference from an
 * expression string at a character offset. Well-formed calls must yield a five-parameter
 * reference, even with a nested expression argument. An unbalanced expression must yield null.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.common.expression.Reference;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestReferenceSelectionFromExpression {
    /**
     * The blank first argument still counts, giving five parameters.
     */
    private final String expressionLevel1 = "{utilities:statistics(\"  \", \"hpuxCpuLoad\", null, \"minute\", \"false\")$average}";
    /**
     * The first argument is itself a braced expression and must count as one parameter of the
     * outer call.
     */
    private final String expressionLevel2 = "{utilities:statistics({.:}, \"hpuxCpuLoad\", null, \"minute\", \"false\")$average}";

    /**
     * The doubled opening brace leaves the braces unbalanced.
     */
    private final String expressionFail = "{utilities:statistics({{.:}, \"hpuxCpuLoad\", null, \"minute\", \"false\")$average}";

    @Test
    public void expressionLevel1() {

        // Offset 5 lands inside "utilities", the outer call's name.
        Reference ref = ExpressionBuilder.getReferenceFromExpression(expressionLevel1, 5);
        MatcherAssert.assertThat(5, Matchers.is(ref.getParameters().size()));

        // Offset 24 falls inside the blank string literal, yet the outer call is still expected.
        ref = ExpressionBuilder.getReferenceFromExpression(expressionLevel1, 24);
        MatcherAssert.assertThat(5, Matchers.is(ref.getParameters().size()));

        ref = ExpressionBuilder.getReferenceFromExpression(expressionLevel1, 30);
        MatcherAssert.assertThat(5, Matchers.is(ref.getParameters().size()));
    }

    @Test
    public void expressionLevel2 () {

        Reference ref = ExpressionBuilder.getReferenceFromExpression(expressionLevel2, 5);
        MatcherAssert.assertThat(5, Matchers.is(ref.getParameters().size()));

        // Offset 30 lies in "hpuxCpuLoad", past the nested {.:} argument.
        ref = ExpressionBuilder.getReferenceFromExpression(expressionLevel2, 30);
        MatcherAssert.assertThat(5, Matchers.is(ref.getParameters().size()));
    }

    @Test
    public void expressionFail () throws Exception {
        Reference ref = ExpressionBuilder.getReferenceFromExpression(expressionFail, 5);
        if (ref != null) {
            throw new Exception("Not null reference");
        }
    }
}
