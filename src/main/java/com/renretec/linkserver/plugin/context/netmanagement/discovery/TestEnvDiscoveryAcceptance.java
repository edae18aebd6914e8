/*
 * Runs network discovery against live hosts and checks which services each address reports. Before
 * each test, setUp builds a new map of service definitions keyed by name, holding ping plus every
 * service the IP host provider offers. Tests adjust timeouts or connection options on those
 * definitions, then hand the map to a Discovery or a single definition to Scan. Results come back
 * through a DiscoveryResultRepository keyed by address, and the tests compare the discovered
 * service names or TCP ports with per-host allowed and required lists. A definition whose check
 * sleeps far past its limit tests the per-task time limit.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.discovery.DiscoveredServiceData;
import com.renretec.linkserver.plugin.context.discovery.Discovery;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryPerformer;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResult;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.context.discovery.Scan;
import com.renretec.linkserver.plugin.device.ip.IpHostDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ping.PingDiscoverableService;
import com.renretec.linkserver.plugin.device.snmp.IncorrectResponseException;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvDiscoveryAcceptance extends DiscoveryTestCase
{

	/**
	 * Field name written into genericTcp connection-option records and read back from the records
	 * of the discovered genericTcp parameters table.
	 */
	private static final String PORT_FIELD = "port";

	/**
	 * Service definitions keyed by service name; setUp replaces this with a newly built map before
	 * every test, so each test begins with changes made here by earlier tests dropped from the
	 * map.
	 */
	private Map<String, DiscoverableServiceDefinition> serviceDescriptions;

	
	/**
	 * Service definition whose instances stall instead of answering, used to check that discovery
	 * stops a task that runs past its limit.
	 */
	private final class FakeTooLongServiceDefinition extends DiscoverableServiceDefinition
	{

		/**
		 * Read by each created service when its check runs, so a later setTimeLimit call changes
		 * how long later checks sleep.
		 */
		int timeLimitMilliseconds;

		public FakeTooLongServiceDefinition(DiscoveryProvider discoveryProvider, String name, String description,
				DataTable connectionOptionsDataTable, int defaultDiscoveryTimeout, int defaultDiscoveryRetries,
				int timeLimitMillisecondsInt)
		{
			super(discoveryProvider, name, description, connectionOptionsDataTable, defaultDiscoveryTimeout,
					defaultDiscoveryRetries, false);
	
			setTimeLimit(timeLimitMillisecondsInt);

		}

		public void setTimeLimit(int timeLimitMillisecondsInt)
		{
			this.timeLimitMilliseconds = timeLimitMillisecondsInt;
		}

		
		@Override
		public DiscoverableService createServiceInstance()
		{
			// Each call returns a new anonymous service, and all of them read the enclosing
			// definition's time limit.
			return new DiscoverableService()
			{

				
				@Override
				public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition,
						String address, long timeout, int triesCount)
				{
					// Sleeps ten times longer than the time limit to simulate a hanging service check
					try
					{
						// The product is an int: a limit of 1000 gives a 10000 ms sleep, while
						// limits above Integer.MAX_VALUE / 10 wrap to a negative value, which
						// Thread.sleep rejects with IllegalArgumentException.
						Thread.sleep(timeLimitMilliseconds * 10);
					} catch (InterruptedException ex)
					{
						// An interrupt only shortens the sleep; it is logged at debug level and
						// the check still goes on to return null.
						Logger.getLogger("ag.test").debug(ex);
					}
			
					// Reaching this line takes the full sleep unless interrupted, so anything
					// waiting on this result waits ten times the limit.
					return null;
				}

			};
		}
	}

	public TestEnvDiscoveryAcceptance() throws Exception
	{
	}

	@Override
	@Before
	public void setUp() throws Exception
	{
		// Times the inherited setup and the building of definitions separately; both durations go
		// only to the log.
		long start = System.currentTimeMillis();
		super.setUp();
		long finish = System.currentTimeMillis();
		Logger.getLogger("ag.test").info("super.setUp(): " + (finish - start) + " ms.");

		// DEBUG level lets debug messages from the discovery performer's logger through during
		// every test.
		DiscoveryPerformer.getLogger().setLevel(Level.DEBUG);

		start = System.currentTimeMillis();

		serviceDescriptions = createServiceDefinitions();

		// Keeps radius out of every discovery that uses this map. Hashtable.get returns null if
		// the provider offers no definition named radius, and this call would then throw
		// NullPointerException and fail setup.
		serviceDescriptions.get("radius").setUseService(false);
		
		finish = System.currentTimeMillis();
		Logger.getLogger("ag.test").info("creating service definitions: " + (finish - start) + " ms.");

	}

	
	@Test
	public void testOnlyPing() throws Exception
	{
		long start = System.currentTimeMillis();

		// Addresses the assertions below expect to be partly online and partly offline.
		List<String> addresses = Arrays.asList("192.168.1.3", "192.168.1.219", "192.168.1.135", "192.168.1.213", "192.168.1.133", "192.168.1.21");
		
		Discovery discovery = fastDiscovery(addresses);

		discovery.execute();

		DiscoveryResultRepository results = discovery.getResults();

		// One result per requested address, offline hosts included.
		assertEquals(addresses.size(), results.size());

		assertTrue("Router (192.168.1.3) should be online", results.addressIsAlive("192.168.1.3"));
		assertTrue("Thermometer (192.168.1.213) should be online", results.addressIsAlive("192.168.1.213"));

		assertFalse("192.168.1.219 should be offline", results.addressIsAlive("192.168.1.219"));
		assertFalse("192.168.1.135 should be offline", results.addressIsAlive("192.168.1.135"));
		assertFalse("192.168.1.133 should be offline", results.addressIsAlive("192.168.1.133"));

		DiscoveryTestCase.assertAllFinished(results);

		long finish = System.currentTimeMillis();
		Logger.getLogger("ag.test").info("test: " + (finish - start) + " ms.");
	}

	
	/**
	 * Wraps one definition in a map keyed by its name, for a Discovery that should try only that
	 * service. Hashtable throws NullPointerException if the name is null.
	 */
	public Map<String, DiscoverableServiceDefinition> asHashtable(DiscoverableServiceDefinition service)
	{
		Hashtable<String, DiscoverableServiceDefinition> hashtable = new Hashtable<String, DiscoverableServiceDefinition>();
		hashtable.put(service.getName(), service);
		return hashtable;
	}

	
	@Test
	public void testFindUdp()
	{
		// Uses its own provider rather than the map built in setUp.
		IpHostDiscoveryProvider provider = new IpHostDiscoveryProvider("ip",
				Lres.get().getString("ipNetworkHost"), "com.renretec.linkserver.plugin.device.ip");

		DiscoverableServiceDefinition updServiceDescription =
				provider.getDiscoverableServiceDefinition("genericUdp");

		DataTable options = updServiceDescription.getConnectionOptions();

		// Appends one probe record: UDP port 5555, a 500 ms timeout and the four bytes of "test"
		// as the payload.
		DataRecord rec = options.addRecord();
		rec.setValue("port", 5555);
		rec.setValue("timeout", 500L);
		rec.setValue("data", new Data("test".getBytes()));

		updServiceDescription.setConnectionOptions(options);

		String address = "192.168.1.69";

		List<String> addresses = Arrays.asList(address);

		DiscoveryOptions discoveryOptions = new DiscoveryOptions();
		discoveryOptions.setResolveNames(false);
		// 30000 ms cap on the whole discovery.
		discoveryOptions.setMaxTimeMilliseconds(30000);
		discoveryOptions.setDiscoverPingFailedDevices(true);

		// With only genericUdp in the map, the assertions below require exactly one discovered
		// service, and it must be named genericUdp.
		Discovery discovery = new Discovery(addresses, asHashtable(updServiceDescription), discoveryOptions, null);

		discovery.execute();

		DiscoveryResultRepository results = discovery.getResults();

		DiscoveryTestCase.assertAllFinished(results);

		MatcherAssert.assertThat(results.size(), Matchers.is(1));

		List<DiscoveredServiceData> actualServices = results.getDiscoveryResult(address).getDiscoveredServices();
		
		MatcherAssert.assertThat(actualServices.size(), Matchers.is(1));

		DiscoveredServiceData actualService = actualServices.iterator().next();

		String actualServiceName = actualService.getName();

		MatcherAssert.assertThat(actualServiceName, Matchers.is("genericUdp"));
	}

	@Test
	public void testFullScanOfRouter() throws Exception
	{
		long start = System.currentTimeMillis();

		// 100 ms per genericTcp probe; http gets a longer 3000 ms below.
		serviceDescriptions.get("genericTcp").setDiscoveryTimeout(100);

		// Adds eleven ports to the genericTcp options; of these, the router check below accepts
		// only 80, 515, 5431 and 9100 as open, and requires 80.
		setupGenericTcpDiscovery(serviceDescriptions);

		serviceDescriptions.get("http").setDiscoveryTimeout(3000);

		String address = "192.168.1.1";

		DiscoveryOptions discoveryOptions = new DiscoveryOptions();
		discoveryOptions.setResolveNames(false);
		discoveryOptions.setMaxTimeMilliseconds(30000);

		Discovery discovery = new Discovery(Collections.singletonList(address), serviceDescriptions, discoveryOptions,
				null);

		discovery.execute();

		DiscoveryResultRepository results = discovery.getResults();

		assertEquals(1, results.size());

		DiscoveryTestCase.assertAllFinished(results);

		assertTrue(address + " should be alive", results.addressIsAlive(address));

		// The router's expected names are checked in both directions: each found name must be in
		// this list, and each listed name must be found. Together the two checks make the sets
		// equal, ignoring counts.
		List<String> expectedServiceNames = expectedServiceNames().get("192.168.1.1");

		DiscoveryResult result = results.getDiscoveryResult(address);

		List<DiscoveredServiceData> actualDiscoveredItems = result.getDiscoveredServices();

		Collection<String> actualServiceNames = getServiceNames(actualDiscoveredItems);

		for (String actualServiceName : actualServiceNames)
		{
			assertTrue("Found unexpected service " + actualServiceName, expectedServiceNames.contains(actualServiceName));
		}

		DiscoveryTestCase.assertFalse(actualDiscoveredItems.contains(null));

		DiscoveredServiceData tcpService = result.getDiscoveredServiceNamed("genericTcp");

		// Open ports come from the data table in field 0 of the first record of the genericTcp
		// parameters, one record per port.
		DataTable servicesTable = tcpService.getParameters().rec().getDataTable(0);

		// A Bag keeps counts, so a port reported twice is counted twice.
		Bag actualPorts = new HashBag();
		
		for (DataRecord eachRecord : servicesTable)
		{
			actualPorts.add(eachRecord.getInt(PORT_FIELD));
		}

		Bag mandatoryPorts = new HashBag()
		{
			{
				add(80);
			}
		};

		Bag possiblePorts = new HashBag()
		{
			{
				add(515);
				add(5431);
				add(9100);
				add(80);
			}
		};

		checkDiscoveredPorts(mandatoryPorts, possiblePorts, actualPorts, address);

		// Builds the results table for the server's caller controller with the string "admin"; one
		// scanned address should give one row.
		DataTable resultsDataTable =
				results.asResultsTable(Server.getCallerController(), discoveryOptions, "admin");

		assertEquals(1, resultsDataTable.getRecordCount().intValue());

		for (String expectedServiceName : expectedServiceNames)
		{
			assertTrue("Expected service was not discovered: " + expectedServiceName, actualServiceNames.contains(expectedServiceName));
		}

		long finish = System.currentTimeMillis();

		Logger.getLogger("ag.test").info("test: " + (finish - start) + " ms.");
	}

	/**
	 * Both checks use Bag.containsAll, which respects counts. With possible {515, 5431, 9100, 80}
	 * and mandatory {80}: actual {80, 9100} passes, {80, 22} fails the first check, {9100} fails
	 * the second, and {80, 80} fails the first because possible holds 80 only once.
	 */
	public void checkDiscoveredPorts(Bag mandatoryPorts, Bag possiblePorts, Bag actualPorts, String address)
	{
		assertTrue("Discovered unexpected TCP ports at " + address + " (expected: " + possiblePorts + ", discovered: "
				+ actualPorts + ")", possiblePorts.containsAll(actualPorts));
		
		assertTrue("Not all mandatory TCP ports were discovered at " + address + " (expected: " + mandatoryPorts
				+ ", discovered: " + actualPorts + ")", actualPorts.containsAll(mandatoryPorts));
	}

	@Test
	public void testFullScanOfThermometer() throws Exception
	{
		long start = System.currentTimeMillis();

		// Both genericTcp and http get 100 ms here, shorter than in the router test.
		serviceDescriptions.get("genericTcp").setDiscoveryTimeout(100);

		setupGenericTcpDiscovery(serviceDescriptions);

		serviceDescriptions.get("http").setDiscoveryTimeout(100);

		List<String> addresses = Arrays.asList("192.168.1.213");

		DiscoveryOptions discoveryOptions = new DiscoveryOptions();
		discoveryOptions.setResolveNames(false);
		discoveryOptions.setMaxTimeMilliseconds(30000);
		discoveryOptions.setResolveNames(false);

		Discovery discovery = new Discovery(addresses, serviceDescriptions, discoveryOptions, null);

		discovery.execute();

		DiscoveryResultRepository results = discovery.getResults();

		assertEquals(addresses.size(), results.size());

		DiscoveryTestCase.assertAllFinished(results);

		// Possible names bound what may be found and mandatory names set what must be found. For
		// this host the two lists differ only in http, which is allowed but not required.
		Map<String, List<String>> possibleServiceNames = expectedServiceNames();
		Map<String, List<String>> mandatoryServiceNames = mandatoryServiceNames();

		for (String each : addresses)
		{
			// Runs once per address, so each host is checked against its own lists.
			assertTrue(results.addressIsAlive(each));

			Collection<String> actualServiceNames = getServiceNames(results.getDiscoveryResult(each).getDiscoveredServices());

			List<String> possible = possibleServiceNames.get(each);

			List<String> mandatory = mandatoryServiceNames.get(each);

			Collection<String> actual = actualServiceNames;

			assertTrue("Discovered unexpected Services at " + each + " (expected: " + possible + ", discovered: "
					+ actual + ")", possible.containsAll(actual));

			assertTrue("Not all mandatory services were discovered at " + each + " (expected: " + mandatory
					+ ", discovered: " + actual + ")", actual.containsAll(mandatory));
			

			List actualDiscoveredItems = results.getDiscoveryResult(each).getDiscoveredServices();

			// A null entry among the discovered services fails the test even when the name checks
			// pass.
			DiscoveryTestCase.assertFalse(actualDiscoveredItems.contains(null));
		}

		long finish = System.currentTimeMillis();

		Logger.getLogger("ag.test").info("test: " + (finish - start) + " ms.");
	}

	@Test
	public void testFullScanOfSeveralIps() throws Exception
	{
		long start = System.currentTimeMillis();

		serviceDescriptions.get("genericTcp").setDiscoveryTimeout(300);

		setupGenericTcpDiscovery(serviceDescriptions);

		serviceDescriptions.get("http").setDiscoveryTimeout(300);

		serviceDescriptions.get("genericTcp").setDiscoveryTimeout(100);

		List<String> addresses = Arrays.asList("192.168.1.3", "192.168.1.213");

		DiscoveryOptions discoveryOptions = new DiscoveryOptions();
		discoveryOptions.setResolveNames(false);
		// 60000 ms for the whole run and 30000 ms per task.
		discoveryOptions.setMaxTimeMilliseconds(60000);
		discoveryOptions.setTaskLimitMilliseconds(30000);

		Discovery discovery = new Discovery(addresses, serviceDescriptions, discoveryOptions, null);

		discovery.execute();

		DiscoveryResultRepository results = discovery.getResults();

		assertEquals(addresses.size(), results.size());

		DiscoveryTestCase.assertAllFinished(results);

		Map<String, List<String>> expectedServiceNames = expectedServiceNames();

		for (String each : addresses)
		{
			assertTrue(each + " should be alive", results.addressIsAlive(each));

			Collection<String> actualServiceNames =
					getServiceNames(results.getDiscoveryResult(each).getDiscoveredServices());

			// HashBag equality ignores order but compares counts, so the discovered names must
			// match the expected list exactly, each name once.
			assertEquals("Services of " + each, new HashBag(expectedServiceNames.get(each)), new HashBag(actualServiceNames));

			Collection actualDiscoveredItems = results.getDiscoveryResult(each).getDiscoveredServices();

			DiscoveryTestCase.assertFalse(actualDiscoveredItems.contains(null));
		}

		long finish = System.currentTimeMillis();

		Logger.getLogger("ag.test").info("test: " + (finish - start) + " ms.");
	}

	@Test	
	public void testSshTimeout() throws Exception
	{
		int expectedTimeout = 300;
		DiscoverableServiceDefinition sd = serviceDescriptions.get("ssh");
		sd.setDiscoveryTimeout(expectedTimeout);
		
		long start = System.currentTimeMillis();

		// Expects no ssh service on this host, and the null result must also arrive within the
		// configured timeout.
		assertNull(new Scan().checkServiceAndGetParametersOrNull(sd, "192.168.1.213"));

		long finish = System.currentTimeMillis();

		long actualTimeout = finish - start;


		// 1.25 * 300 = 375, so the scan may take up to 375 ms in total, overhead included.
		assertTrue("actual timeout (" + actualTimeout + ") is greater than expected (" + expectedTimeout
				+ ") respecting 25% precision", actualTimeout <= 1.25 * expectedTimeout);
	}

	
	@Test
	public void testPingCheck() throws Exception
	{
		DiscoverableServiceDefinition sd = serviceDescriptions.get("ping");
		Scan scan = new Scan();
		// Uses the ping definition from setUp, left at its defaults.
		assertNotNull(scan.checkServiceAndGetParametersOrNull(sd, "192.168.1.3"));
	}

	@Test
	public void testTerminatesTooLongScan() throws Exception
	{
		int timeLimitMilliseconds = 1000;
		
		Map<String, DiscoverableServiceDefinition> d = new Hashtable<String, DiscoverableServiceDefinition>();
		d.put("ping", PingDiscoverableService.createDefinition());
		// Ping plus the stalling definition with a 1000 ms limit, whose check sleeps 10000 ms.
		d.put("FakeTooLongService", new FakeTooLongServiceDefinition(null, "FakeTooLongService", "...", null, 0, 1, 1000));		

		List<String> addresses = Arrays.asList("192.168.1.3");

		DiscoveryOptions discoveryOptions = new DiscoveryOptions();
		discoveryOptions.setResolveNames(false);
		// 1000 ms per task.
		discoveryOptions.setTaskLimitMilliseconds(1000);

		Discovery discovery = new Discovery(addresses, d, discoveryOptions, null);

		// Short ping settings are applied through the discovery's own definitions so that ping
		// finishes well inside the task limit.
		discovery.getServiceDefinitions().get("ping").setDiscoveryTimeout(100);
		discovery.getServiceDefinitions().get("ping").setDiscoveryRetries(1);

		long start = System.currentTimeMillis();

		discovery.execute();

		long finish = System.currentTimeMillis();

		// The limit here is 1000 + 1000 / 10 = 1100 ms. One fake check alone sleeps 10000 ms, so
		// execute can return in time only if discovery gives up on that task at its limit.
		MatcherAssert.assertThat((double) finish - start, Matchers.is(Matchers.lessThan((double)timeLimitMilliseconds + timeLimitMilliseconds / 10)));
	}


	@Test
	public void testHttpCheck() throws Exception
	{
		DiscoverableServiceDefinition sd = serviceDescriptions.get("http");

		// A generous 5000 ms, since one target below is reached by host name.
		sd.setDiscoveryTimeout(5000);

		Scan scan = new Scan();

		assertNotNull(scan.checkServiceAndGetParametersOrNull(sd, "192.168.1.3"));

		// The second target is a host name rather than a numeric address, so resolving the name is
		// part of this check.
		assertNotNull(scan.checkServiceAndGetParametersOrNull(sd, "www.vendor.example"));
	}

	@Test	
	public void testScansWithMultipleSnmpSettingsSelectingFirstSuccessful() throws Exception
	{
		String ipAddressToTest = "192.168.1.122";
		DiscoverableServiceDefinition sd = serviceDescriptions.get("snmp");
		DataTable optionsDataTable = sd.getConnectionOptions();
		
		// Fails early with a message if the device does not answer SNMP with the current settings,
		// so later failures point at record selection rather than an unresponsive agent.
		checkDeviceAnswersSnmpRequests(ipAddressToTest, optionsDataTable);
		
		// Both clones are taken before the first record's community is changed, so they keep the
		// original values.
		DataRecord badSettings = optionsDataTable.rec().clone();
		DataRecord correctSettings = optionsDataTable.rec().clone();
		// The records now run in this order: wrong community, wrong port, correct, correct again.
		optionsDataTable.rec().setValue("readCommunity", "abracadabra");
		
		badSettings.setValue("port", 12345);

		optionsDataTable.addRecord(badSettings);
		optionsDataTable.addRecord(correctSettings);				

		DataRecord anotherCorrectSettings = correctSettings.clone();

		optionsDataTable.addRecord(anotherCorrectSettings);

		Scan scan = new Scan();

		// Scan is expected to settle on the first record that works; the field loop below checks
		// that the returned parameters equal correctSettings.
		List<DiscoveryResultItem> discoveredItems = scan.checkServiceAndGetParametersOrNull(sd, ipAddressToTest);

		assertNotNull(discoveredItems);

		DataRecord parameters = discoveredItems.get(0).getParameters();

		// Compares a clone with enabled unhidden, which leaves the returned record's own format
		// unchanged; the clone must then equal VFT_SNMP_SETTINGS.
		TableFormat format = parameters.getFormat().clone();

		format.getField("enabled").setHidden(false);

		assertTrue(format.equals(SnmpServiceDefinition.VFT_SNMP_SETTINGS));

		// Every field of the correct record must come back with an equal value.
		for (FieldFormat fieldFormat : correctSettings.getFormat())
		{
			Object original = correctSettings.getValue(fieldFormat.getName());

			Object actual = parameters.getValue(fieldFormat.getName());

			assertEquals(original, actual);
		}

		assertEquals(parameters.getLong("timeout").longValue(), 5000L);

		assertEquals(parameters.getInt("retries").intValue(), 3);
	}

	
	private void checkDeviceAnswersSnmpRequests(String ipAddressToTest, DataTable optionsDataTable) throws IOException,
			ContextException, IncorrectResponseException, DisconnectionException
	{
		// A 1000 ms timeout and a single try, using a clone of the first options record before any
		// of the edits made by the test.
		SnmpDeviceProxy proxy =
				new SnmpDeviceProxy(ipAddressToTest, 1000L, 1, optionsDataTable.rec().clone(), false);
		
		// Asks for the variable that follows OID 1.3.6; any non-null answer counts as a reply.
		assertNotNull(proxy.getNextVariable("1.3.6", new SnmpData()), ipAddressToTest
				+ " does not answer SNMP request. Unable to run the test");
	}

	/**
	 * Ping goes in first, and provider definitions are then put by name, so a provider service
	 * also named ping would replace it.
	 */
	private Map<String, DiscoverableServiceDefinition> createServiceDefinitions()
	{
		List<DiscoveryProvider> providers = new LinkedList<DiscoveryProvider>();
		providers.add(new IpHostDiscoveryProvider("ip", Lres.get().getString("ipNetworkHost"), "com.renretec.linkserver.plugin.device.ip"));
		
		Map<String, DiscoverableServiceDefinition> definitions = new Hashtable<String, DiscoverableServiceDefinition>();
		definitions.put("ping", PingDiscoverableService.createDefinition());
		
		for (DiscoveryProvider eachProvider : providers)
		{
			List<DiscoverableServiceDefinition> d = eachProvider.getAvailableServices();
			for (DiscoverableServiceDefinition eachDescription : d)
			{
				definitions.put(eachDescription.getName(), eachDescription);
			}
		}
		
		return definitions;
	}

	/**
	 * Appends eleven port records to whatever options genericTcp already holds; calling this twice
	 * on the same map adds each port again.
	 */
	private void setupGenericTcpDiscovery(Map<String, DiscoverableServiceDefinition> serviceDescriptionsMap)
	{
		DataTable options = serviceDescriptionsMap.get("genericTcp").getConnectionOptions();

		options.addRecord().setValue(PORT_FIELD, 21);
		options.addRecord().setValue(PORT_FIELD, 22);
		options.addRecord().setValue(PORT_FIELD, 23);
		options.addRecord().setValue(PORT_FIELD, 3306);
		options.addRecord().setValue(PORT_FIELD, 5800);
		options.addRecord().setValue(PORT_FIELD, 5900);
		options.addRecord().setValue(PORT_FIELD, 515);
		options.addRecord().setValue(PORT_FIELD, 5431);
		options.addRecord().setValue(PORT_FIELD, 9100);
		options.addRecord().setValue(PORT_FIELD, 9999);
		options.addRecord().setValue(PORT_FIELD, 80);
	}

	/**
	 * Per-host allowed service names, keyed by address or host name.
	 */
	private Map<String, List<String>> expectedServiceNames()
	{
		Map<String, List<String>> expectedServiceNames = new HashMap<String, List<String>>();

		expectedServiceNames.put("192.168.1.1", Arrays.asList("ping", "genericTcp", "dns", "dhcp", "http"));

		expectedServiceNames.put("192.168.1.3", Arrays.asList("ping", "http", "snmp", "genericTcp"));

		expectedServiceNames.put("192.168.1.213", Arrays.asList("ping", "http", "snmp", "genericTcp"));

		expectedServiceNames.put("vendor.example", Arrays.asList("ping", "genericTcp", "snmp", "http", "dns", "ssh"));

		expectedServiceNames
				.put("mail.vendor.example", Arrays.asList("ping", "snmp", "smtp", "imap", "http", "pop3", "ssh"));

		expectedServiceNames.put("server.vendor.example", Arrays.asList("ping", "genericTcp", "snmp", "http", "ssh"));

		return expectedServiceNames;
	}

	/**
	 * Same keys as expectedServiceNames; the only difference is the thermometer entry, which
	 * leaves out http.
	 */
	private Map<String, List<String>> mandatoryServiceNames()
	{
		Map<String, List<String>> expectedServiceNames = new HashMap<String, List<String>>();

		expectedServiceNames.put("192.168.1.1", Arrays.asList("ping", "genericTcp", "dns", "dhcp", "http"));

		expectedServiceNames.put("192.168.1.3", Arrays.asList("ping", "http", "snmp", "genericTcp"));

		expectedServiceNames.put("192.168.1.213", Arrays.asList("ping", "snmp", "genericTcp"));

		expectedServiceNames.put("vendor.example", Arrays.asList("ping", "genericTcp", "snmp", "http", "dns", "ssh"));

		expectedServiceNames
				.put("mail.vendor.example", Arrays.asList("ping", "snmp", "smtp", "imap", "http", "pop3", "ssh"));

		expectedServiceNames.put("server.vendor.example", Arrays.asList("ping", "genericTcp", "snmp", "http", "ssh"));

		return expectedServiceNames;
	}
	
	/**
	 * Keeps the discovery order and any duplicates, which the bag comparisons count.
	 */
	private List<String> getServiceNames(List<DiscoveredServiceData> aCollection)
	{
		List<String> actualServiceNames = new LinkedList<String>();
		
		for (DiscoveredServiceData each : aCollection)
		{
			actualServiceNames.add(each.getName());
		}
		return actualServiceNames;
	}
}
