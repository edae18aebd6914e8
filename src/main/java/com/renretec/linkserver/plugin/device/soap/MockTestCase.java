/*
 * Base for jMock tests: lazily creates one JUnit4Mockery per test instance, configured with
 * ChaetalClassImposteriser, and returns the same mockery on later calls.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;

import org.jmock.integration.junit4.JUnit4Mockery;

public class MockTestCase {

	JUnit4Mockery mockery;
	
    public JUnit4Mockery getMockery() {
    	if( mockery == null ) {
    		mockery = new JUnit4Mockery() {{
			    setImposteriser(ChaetalClassImposteriser.INSTANCE);
			}};
    	}
    	
    	return mockery;
    }

}
