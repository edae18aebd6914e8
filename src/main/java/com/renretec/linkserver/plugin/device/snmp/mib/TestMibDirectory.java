/*
 * Exercises MIBDirectory's loading and unloading on top of the server test setup. Each test gets a
 * fresh directory from setUp and fills it either from explicit file names or from the SNMP
 * plugin's server context through replaceWithMibsFrom. It then compares the directory's
 * MibDefinition file names, or its loader's contents, with what the test expects. Expected names
 * come from listing .mib files in the directory's own folder, so the checks follow whatever files
 * are there. The unload tests cover four outcomes of unloadMib: removal by MIB name, a null result
 * for an unknown name, no effect for a file name, and a returned MibLoaderException when another
 * loaded MIB still references the target.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestMibDirectory extends ServerTestCase
{
    /**
     * Recreated in setUp before every test, so MIBs loaded by one test do not carry over into the
     * next.
     */
    private MIBDirectory mibDirectory;

    public TestMibDirectory()
    {
        super(SetupType.NORMAL);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        mibDirectory = new MIBDirectory();
    }

    @Test
    public void testIsEmptyByDefault()
    {
        // Construction alone loads nothing; definitions appear only after loadMibsFromFiles or
        // replaceWithMibsFrom.
        assertTrue("MIB Directory must be empty", mibDirectory.getMibDefinitions().isEmpty());
    }

    @Test
    public void testCanLoadAllMibsFromDefaultFolder()
    {
        // The expected set is built from the same folder the directory reads, so the test passes
        // for whatever .mib files are present there.
        final String folder = mibDirectory.getMibDirectoryPath();

        Set<String> expectedMibNames = getMibNamesFrom(folder);

        // loadMibsFromFiles takes bare file names such as RFC1155-SMI.mib, not paths, as the later
        // tests also show.
        mibDirectory.loadMibsFromFiles(expectedMibNames);

        checkMibs(expectedMibNames);
    }

    @Test
    public void testUnloadsAllMibs() throws ContextException
    {
        mibDirectory.replaceWithMibsFrom(Server.getContextManager().get("plugins.com_renretec_linkserver_plugin_device_snmp", Server.getCallerController()));

        // Without this check the emptiness assertion after unloadAll could pass even if nothing
        // had been loaded.
        assertFalse("MIB Directory must not be empty", mibDirectory.getMibDefinitions().isEmpty());
        mibDirectory.unloadAll();

        assertTrue("MIB Directory must be empty", mibDirectory.getMibDefinitions().isEmpty());
    }

    @Test
    public void testLoadsAllMibsFromDefaultFolderWhenLoadingFromSnmpContext() throws ContextException
    {
        // Loading from the plugin context is expected to pick up every .mib file in the default
        // folder, which the listing below rebuilds.
        mibDirectory.replaceWithMibsFrom(Server.getContextManager().get("plugins.com_renretec_linkserver_plugin_device_snmp", Server.getCallerController()));

        File[] expectedMibFiles = new File(mibDirectory.getMibDirectoryPath()).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // Lower-casing with a fixed locale makes the suffix match case-insensitive and
                // independent of the default locale, so a file ending in .MIB also counts here,
                // unlike in getMibNamesFrom.
                return name.toLowerCase(Locale.ENGLISH).endsWith(".mib");
            }
        });
        Set<String> expectedMibNames = new HashSet<String>();
        for(File each : expectedMibFiles) {
            expectedMibNames.add(each.getName());
        }

        checkMibs(expectedMibNames);
    }

    @Test
    public void testUnloadsByMibName()
    {
        String mibName = "RFC1155-SMI";
        // The file is named with the .mib suffix, but the lookups below use the bare MIB name.
        mibDirectory.loadMibsFromFiles(Collections.singletonList(mibName + ".mib"));

        assertNotNull(mibName + " should be loaded", mibDirectory.getMibDefinitionNamed(mibName));
        // Both the directory's own definitions and its underlying loader are checked, because the
        // test requires the two to agree before and after unloading.
        assertNotNull(mibName + " should be actually loaded", mibDirectory.getLoader().getMib(mibName));

        // unloadMib reports failure by returning the exception instead of throwing it, so null
        // means success.
        Exception exception = mibDirectory.unloadMib(mibName);

        // The message is built only when an exception exists, so a null result cannot cause a
        // NullPointerException in the assertion text.
        assertNull("Exception while unloading: " + (exception == null ? "" : exception.getMessage()), exception);

        assertNull(mibName + " should be unloaded", mibDirectory.getMibDefinitionNamed(mibName));
        assertNull(mibName + " should be actually unloaded", mibDirectory.getLoader().getMib(mibName));
    }

    @Test
    public void testDoesNotReportsAboutUnloadingUknownMib()
    {
        String mibName = "Unknown MIB";

        // A name that was never loaded is treated as a no-op: no exception is returned and nothing
        // changes.
        Exception exception = mibDirectory.unloadMib(mibName);

        assertNull("There should not be an exception", exception);
        assertNull(mibName + " should be unloaded", mibDirectory.getMibDefinitionNamed(mibName));
        assertNull(mibName + " should be actually unloaded", mibDirectory.getLoader().getMib(mibName));
    }

    @Test
    public void testDoesNotUnloadByFileNameButReportsNoErrors()
    {
        String mibName = "RFC1155-SMI";
        mibDirectory.loadMibsFromFiles(Collections.singletonList(mibName + ".mib"));

        assertNotNull(mibName + " should be loaded", mibDirectory.getMibDefinitionNamed(mibName));
        assertNotNull(mibName + " should be actually loaded", mibDirectory.getLoader().getMib(mibName));

        // The file name matches no loaded MIB, so the call returns null and leaves RFC1155-SMI
        // loaded in both places.
        Exception exception = mibDirectory.unloadMib(mibName + ".mib");

        assertNull("There should not be an exception", exception);

        assertNotNull(mibName + " should not be actually unloaded", mibDirectory.getLoader().getMib(mibName));
        assertNotNull(mibName + " should not be unloaded", mibDirectory.getMibDefinitionNamed(mibName));
    }

    @Test
    public void testCanNotUnloadReferencedMib() throws ContextException
    {
        String mibName = "RFC1155-SMI";
        ServerContext context = Server.getContextManager().get("plugins.com_renretec_linkserver_plugin_device_snmp", Server.getCallerController());
        // Loading the full plugin set brings in a MIB that references RFC1155-SMI, and that
        // reference is what makes the unload below fail.
        mibDirectory.replaceWithMibsFrom(context);

        assertNotNull(mibName + " should be loaded", mibDirectory.getMibDefinitionNamed(mibName));

        Exception exception = mibDirectory.unloadMib(mibName);
        assertNotNull("There should be an exception", exception);
        assertTrue("Exception must be an MibLoaderException", exception instanceof MibLoaderException);

        MibLoaderException mibLoaderException = (MibLoaderException) exception;
        // Exactly one error entry is expected, so entries().next() reads that single entry and
        // names the referencing MIB.
        assertEquals("Incorrect number of errors in the log", 1, mibLoaderException.getLog().errorCount());
        assertEquals("Incorrect exception log message", "cannot be unloaded due to reference in RFC-1212", mibLoaderException.getLog().entries().next().getMessage());

        assertNotNull(mibName + " should not be actually unloaded", mibDirectory.getLoader().getMib(mibName));
        assertNotNull(mibName + " should not be unloaded", mibDirectory.getMibDefinitionNamed(mibName));
    }

    /**
     * Compares by file name rather than MIB name, because the expected sets come from directory
     * listings. Missing and superfluous names are reported first, so a failure message shows which
     * side differs.
     */
    public void checkMibs(Set<String> expectedMibNames) {
        Collection<MibDefinition> actualMibDefinitions = mibDirectory.getMibDefinitions();
        Set<String> actualMibNames = new HashSet<String>();
        for(MibDefinition each : actualMibDefinitions) {
            actualMibNames.add(each.getFileName());
        }

        checkMissingMibs(expectedMibNames, actualMibNames);
        checkSuperfluousMibs(expectedMibNames, actualMibNames);

        assertEquals(expectedMibNames, actualMibNames);
    }

    public void checkSuperfluousMibs(Set<String> expectedMibNames, Set<String> actualMibNames) {
        Set<String> superfluousMibs = new HashSet<String>();
        for(String actualName : actualMibNames) {
            if(! expectedMibNames.contains(actualName)) {
                superfluousMibs.add(actualName);
            }
        }

        assertTrue("Superfluous MIBs: " + superfluousMibs, superfluousMibs.isEmpty());
    }

    public void checkMissingMibs(Set<String> expectedMibNames, Set<String> actualMibNames) {
        Set<String> missingMibs = new HashSet<String>();
        for(String expectedName : expectedMibNames) {
            if(! actualMibNames.contains(expectedName)) {
                missingMibs.add(expectedName);
            }
        }

        assertTrue("Missing MIBs: " + missingMibs, missingMibs.isEmpty());
    }

    /**
     * Keeps only names ending in lowercase .mib (case-sensitive) and returns bare file names. If
     * the folder does not exist, listFiles returns null and the loop throws NullPointerException.
     */
    public Set<String> getMibNamesFrom(String folder)
    {
        File[] mibFiles = new File(folder).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".mib");
            }
        });
        Set<String> mibNames = new HashSet<String>();
        for(File each : mibFiles) {
            mibNames.add(each.getName());
        }
        return mibNames;
    }
}
