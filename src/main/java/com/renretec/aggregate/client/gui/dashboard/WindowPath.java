/*
 * Holds a window path both as one string and as its segments, built from either form using
 * SEPARATOR.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.common.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class WindowPath {

    public static String SEPARATOR = ".";
    
    private final String path;
    private final List<String> segments;
    
    /**
     * Arrays.asList gives a fixed-size list backed by the argument array.
     */
    public WindowPath(String...segments) {
        this.segments = Arrays.asList(segments);
        this.path = StringUtils.print(segments, SEPARATOR);
    }
    
    public WindowPath(String path) {
        this.path = path;
        // Only the first character of SEPARATOR is used for splitting.
        this.segments = StringUtils.split(path, SEPARATOR.charAt(0));
    }
    
    public String getPath() {
        return path;
    }
    
    public List<String> getSegments() {
        return segments;
    }
    
    /**
     * With no segments, such as an empty varargs call, get(0) throws IndexOutOfBoundsException.
     */
    public String getRootSegment() {
        return segments.get(0);
    }
}
