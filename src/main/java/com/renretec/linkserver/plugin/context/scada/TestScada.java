/*
 * Loads the file persistence plugin and the SCADA plugin, by its ID, into a fully set-up test
 * server.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestScada extends ServerTestCase
{
	public TestScada()
	{
		super(ServerTestCase.SetupType.FULL);
		
		getFixture().addPluginToLoad("com.renretec.linkserver.plugin.persistence.file");
		getFixture().addPluginToLoad(ScadaContextPlugin.ID);
	}
	
	public void testCreation() throws Exception
	{

	}
}
