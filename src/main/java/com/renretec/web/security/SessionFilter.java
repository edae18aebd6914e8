/*
 * Servlet filter that decides, for each request, whether the resource may be served or the client
 * must be sent to the index page. It strips the context path and passes /resource/ and /style/
 * paths straight down the chain, then looks up the session context; if that lookup fails it
 * invalidates the session and forwards to the index page. An unauthenticated request for a path
 * that no public mask of the desktop matches is forwarded to the index page, after any submitted
 * credentials and autoregister value are copied into the session context. Any exception is logged
 * and rethrown wrapped in RuntimeException.
 */
package com.renretec.web.security;

import com.renretec.web.RequestResponseLogger;
import com.renretec.web.SessionContext;
import com.renretec.web.WebDesktop;
import com.renretec.web.resource.ResourceMask;

import java.net.URL;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SessionFilter implements Filter{
	/**
	 * Both "/" and this path are let through without login so the page itself can render.
	 */
	private static final String INDEX_JSP = "/index.jsp";
			
	/**
	 * Set by init; it is protected so subclasses can read it.
	 */
	protected FilterConfig filterConfig;
	
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain){
    	try{    	
        	// The request is logged before any decision, but logResponse runs only when control
        	// reaches the end of the try block.
        	RequestResponseLogger.logRequest(request,true);    	
        	long startTime = System.currentTimeMillis();    	
        	
        	if (request instanceof HttpServletRequest){
        		HttpServletRequest httpRequest = (HttpServletRequest) request;
        		String contextPath = httpRequest.getContextPath();
        		String resourceName = httpRequest.getRequestURI();
        		
        		// For example, context "/app" and URI "/app/style/a.css" give "/style/a.css"; with
        		// a root context of "" nothing is removed.
        		if (resourceName.startsWith(contextPath)){
        			resourceName = resourceName.substring(contextPath.length());
        		}
        		
        		// A path with parent-directory segments is neither static nor public.
        		boolean traversal = resourceName.contains("..") || resourceName.toLowerCase().contains("%2e");
        		
        		// Static folders skip the session lookup, and they return before logResponse is
        		// called.
        		if ((resourceName.startsWith("/resource/") || resourceName.startsWith("/style/")) && !traversal){
        			chain.doFilter(request, response);
        			
        			return;
        		}else{        			
        			SessionContext sessionContext = null;
        			
        			try{      			
	        			sessionContext = SessionContext.getSessionContext(httpRequest);
        			}catch (Exception ex) {
						Logger.getLogger("ag.web").warn("Failed to get SessionContext: " + ex.getMessage(), ex);
						
						// getSession() creates a session if none exists, so a session always
						// exists to invalidate.
						httpRequest.getSession().invalidate();
						
						// The index page continues down the chain so it still renders; every other
						// path is forwarded to it instead.
						if (resourceName.equals("/") || resourceName.equals(INDEX_JSP)){
							chain.doFilter(request, response);
						}else{
							request.getRequestDispatcher(INDEX_JSP).forward(request, response);
						}
						
						return;
					}
        			
        			// Login is required by default; it is cleared only by an authenticated session
        			// or by a public-mask match.
        			boolean doLogin = true;
        		
        			if (sessionContext != null){        				
        				if (sessionContext.getAddressForClient() == null){
							URL url = new URL(httpRequest.getRequestURL().toString());	   
							
							sessionContext.setAddressForClient(url.getHost());
        				}
        				
        				doLogin = !sessionContext.isAuthenticated();
        					        			
        				WebDesktop webDesktop = sessionContext.getWebDesktop();
        					
            			SecurityPolicy securityPolicy = webDesktop.getSecurityPolicy();
            				
            			PageAccess pageAccess = securityPolicy.getPageAccess();
            				
            			Collection<ResourceMask> resourceMasks = pageAccess.getPublicResources();
            				
            			// The first matching mask ends the search. A traversal path never matches,
            			// so it keeps the result of the authentication check.
            			for (ResourceMask mask:resourceMasks){
            				if (!traversal && mask.matches(resourceName)){
            					doLogin = false;
            					
            					break;
            				}
            			}        				
        			}        
        			
        			if (doLogin){
        				// The root and the index page fall through to the chain, with a debug
        				// message.
        				if (!resourceName.equals("/") && !resourceName.equals(INDEX_JSP)){
	            			String username = request.getParameter("username");
							String password = request.getParameter("password");	
							String autoregister = request.getParameter("autoregister");
							
							if (autoregister != null){
								// When no session context exists this line throws, and the outer
								// catch logs and rethrows it.
								sessionContext.setAutoregister(autoregister);
							}
							
                			// Credentials are stored only when both parameters are present, so the
                			// index page can use them after the forward.
                			if (username != null && password != null){
			       				sessionContext.setUsername(username);		
			       				sessionContext.setPassword(password);
                			}
	            						
	        				request.getRequestDispatcher(INDEX_JSP).forward(request, response);
	        				
	        				return;
        				}else{
        					Logger.getLogger("ag.web").debug("Do not require login for: " + resourceName);
        				}
        			}
        		}
        	}else{
        		Logger.getLogger("ag.web").warn("Non-HTTP servlet request - skipping");        		
        	}
        	
        	// Reached by non-HTTP requests, public or authenticated resources, and the index page.
        	chain.doFilter(request, response);
        	
        	RequestResponseLogger.logResponse(response, startTime);
        	
        }catch(Exception ex){
        	// Wrapping is needed because this doFilter declares no checked exceptions, while
        	// forward and chain.doFilter do.
        	Logger.getLogger("ag.web").error("Error in filter chain: " + ex.getMessage(), ex);
        	
        	throw new RuntimeException(ex);
        }
    }   

    public void destroy(){
    }
 
    public void init(final FilterConfig filterConfig){
        this.filterConfig = filterConfig;
    }
	
}
