/*
 * Hamcrest matcher that accepts a Long strictly inside the open interval point − radius to point +
 * radius.
 */
package com.renretec.linkserver.plugin.context.discovery;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class Around extends TypeSafeMatcher<Long>
{
    /**
     * Both values are unboxed in every comparison, so neither may be null.
     */
    private Long point;
    private Long radius;

    public Around(Long point, Long radius)
    {
        this.point = point;
        this.radius = radius;
    }

    @Override
    public boolean matchesSafely(Long item)
    {
        // Both bounds are exclusive. With point 100 and radius 5, the values 96 to 104 match,
        // while 95 and 105 do not.
        if (item < point + radius && item > point - radius)
        {
            return true;
        }
        return false;
    }

    public void describeTo(Description description)
    {
        // The printed end values are themselves outside the matching range.
        description.appendText("a numeric value between ").appendValue(point - radius).appendText(" and ").appendValue(point + radius);
    }

    public static Matcher around(Long point, Long radius)
    {
        return new Around(point, radius);
    }
}
