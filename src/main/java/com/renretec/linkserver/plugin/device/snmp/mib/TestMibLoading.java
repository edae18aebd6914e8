/*
 * Checks, without any server setup, that a plain Mibble MibLoader can load RFC1213-MIB when the
 * fixed folder in PATH is its only added directory.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import java.io.File;
import java.io.IOException;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestMibLoading
{
    private static final String PATH = "c://Home//developer//Work//Renretec//AggreGate//projects//linkserver-core//mib";

    @Test
    public void testLoadingRfc1213() throws IOException, MibLoaderException
    {
        MibLoader loader = new MibLoader();

        File dir = new File(PATH);
        loader.addDir(dir);

        // Looks the module up by name, not by file name, in the added directory.
        Mib result = loader.load("RFC1213-MIB");

        MatcherAssert.assertThat(result, Matchers.is(Matchers.notNullValue()));
    }
}
