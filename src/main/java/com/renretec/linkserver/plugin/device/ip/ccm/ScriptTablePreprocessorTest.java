/*
 * Test class setup that, once before the class's tests, applies a basic log4j console
 * configuration and reloads the localized resources in English.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;

public class ScriptTablePreprocessorTest {

    Logger logger = Logger.getLogger(this.getClass().getName());
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }
    
}
