/*
 * Sets UTF-8 on the request and response of each HTTP request except those whose URI starts with
 * an excluded prefix, then passes the request down the chain. Exceptions from either step are
 * logged instead of propagated.
 */
package com.renretec.web;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class EncodingFilter implements Filter {
    public static final String ENCODING = "utf-8";

    /**
     * Matched with startsWith against getRequestURI, which includes the context path.
     */
    private static final String[] EXCLUDED_PATHES = new String[]{
            "/wd/style/",
            "/wd/xmlhttp/",
            "/wd/javax.faces.resource/",
            "/wd/icefaces/"
    };

    protected FilterConfig filterConfig;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        try {
            if (request instanceof HttpServletRequest) {
                String path = ((HttpServletRequest) request).getRequestURI();
                if (!excludedPath(path)) {
                    // The servlet API applies a request encoding only if it is set before
                    // parameters or the body are read, so this must happen before chain.doFilter.
                    request.setCharacterEncoding(ENCODING);
                    response.setCharacterEncoding(ENCODING);
                }
            }

            // Runs for every request, excluded or not.
            chain.doFilter(request, response);
        } catch (Exception e) {
            Logger.getLogger("ag.web").error(this.getClass().getSimpleName(), e);
        }
    }

    private static boolean excludedPath(String path) {
        // A null URI counts as not excluded, so encoding is still set.
        if (path == null) {
            return false;
        }
        for (String excluded : EXCLUDED_PATHES) {
            if (path.startsWith(excluded)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }
}
