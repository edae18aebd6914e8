/*
 * Wraps a PageAccess that starts out empty. The setter refuses null, so getPageAccess never
 * returns null.
 */
package com.renretec.web.security;

public class SecurityPolicy {
	private PageAccess pageAccess = new PageAccess();		
	
	public PageAccess getPageAccess() {
		return pageAccess;
	}
	
	public void setPageAccess(PageAccess pageAccess) {
		if (pageAccess == null){
			throw new NullPointerException();
		}
		
		this.pageAccess = pageAccess;
	}
}
