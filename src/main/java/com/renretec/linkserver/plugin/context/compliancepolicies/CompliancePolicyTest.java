/*
 * Unit tests for CompliancePolicy.checkViolations, which evaluates a table of rules against
 * configuration text and reports the rules that fail. Each test builds a rule table in the
 * CompliancePolicy.VFT_RULE layout, setting mode, expression and optionally rule id and severity.
 * It then passes that table with a policy name and the config text, with the first two arguments
 * null in every test. A null result means every rule held; otherwise violationsToString flattens
 * the returned table into pipe-separated rows, so the whole result is checked with one string
 * comparison. Expressions refer to the checked text as {X}: file-mode rules see the whole text
 * once, and line-mode rules see each line on its own and report its 1-based position.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CompliancePolicyTest {
	
	/**
	 * Sample device configuration with CRLF line endings and '!' separator lines, shared by the
	 * first two tests. testRealViolations depends on its exact layout: the two snmp-server
	 * community lines must stay the 140th and 141st lines, so adding or removing any line above
	 * them changes the expected output.
	 */
	String realConfig =
		"!\r\n" + 
		"version 12.4\r\n" + 
		"service timestamps debug datetime msec\r\n" + 
		"service timestamps log datetime msec localtime\r\n" + 
		"no service password-encryption\r\n" + 
		"!\r\n" + 
		"hostname cisco-2600-2\r\n" + 
		"!\r\n" + 
		"boot-start-marker\r\n" + 
		"boot-end-marker\r\n" + 
		"!\r\n" + 
		"enable password examplepass\r\n" + 
		"!\r\n" + 
		"aaa new-model\r\n" + 
		"!\r\n" + 
		"aaa group server radius radius-sg\r\n" + 
		" server 192.168.1.227 auth-port 1645 acct-port 1646\r\n" + 
		" authorization reply reject bad-author\r\n" + 
		" accounting request accept usage-only\r\n" + 
		"!\r\n" + 
		"aaa authentication ppp default group radius-sg\r\n" + 
		"aaa authorization exec h323 group radius local \r\n" + 
		"aaa authorization exec sip group radius local \r\n" + 
		"aaa authorization network default group radius-sg \r\n" + 
		"aaa authorization network h323 group radius local \r\n" + 
		"aaa accounting delay-start \r\n" + 
		"aaa accounting exec default start-stop group radius\r\n" + 
		"aaa accounting exec h323 start-stop group radius\r\n" + 
		"aaa accounting exec sip start-stop group radius\r\n" + 
		"aaa accounting network default start-stop group radius\r\n" + 
		"aaa accounting network h323 start-stop group radius\r\n" + 
		"aaa accounting network sip start-stop group radius\r\n" + 
		"aaa accounting connection h323 start-stop group radius\r\n" + 
		"aaa accounting connection sip start-stop group radius\r\n" + 
		"!\r\n" + 
		"aaa attribute list 137\r\n" + 
		"!\r\n" + 
		"aaa attribute list lost-packets\r\n" + 
		"!\r\n" + 
		"aaa nas port extended\r\n" + 
		"!\r\n" + 
		"aaa session-id common\r\n" + 
		"no network-clock-participate slot 1 \r\n" + 
		"no network-clock-participate wic 0 \r\n" + 
		"ip cef\r\n" + 
		"!\r\n" + 
		"ip domain name corp.example\r\n" + 
		"ip name-server 192.168.1.1\r\n" + 
		"ip name-server 208.67.222.222\r\n" + 
		"ip auth-proxy max-nodata-conns 3\r\n" + 
		"ip admission max-nodata-conns 3\r\n" + 
		"!\r\n" + 
		"multilink bundle-name authenticated\r\n" + 
		"!\r\n" + 
		"voice service voip \r\n" + 
		" allow-connections h323 to h323\r\n" + 
		" allow-connections sip to sip\r\n" + 
		" supplementary-service h450.12\r\n" + 
		" h323\r\n" + 
		" sip\r\n" + 
		"!\r\n" + 
		"!\r\n" + 
		"!\r\n" + 
		"voice register dn  7\r\n" + 
		" number 7001\r\n" + 
		" shared-line\r\n" + 
		" huntstop\r\n" + 
		"!\r\n" + 
		"voice register pool  3\r\n" + 
		" id network 192.168.1.241 mask 255.255.255.0\r\n" + 
		"!\r\n" + 
		"crypto pki trustpoint TP-self-signed-3053563206\r\n" + 
		" enrollment selfsigned\r\n" + 
		" subject-name cn=IOS-Self-Signed-Certificate-3053563206\r\n" + 
		" revocation-check none\r\n" + 
		" rsakeypair TP-self-signed-3053563206\r\n" + 
		"!\r\n" + 
		"!\r\n" + 
		"crypto pki certificate chain TP-self-signed-3053563206\r\n" + 
		" certificate self-signed 01\r\n" + 
		"  3082024E 308201B7 A0030201 02020101 300D0609 2A864886 F70D0101 04050030 \r\n" + 
		"  31312F30 2D060355 04031326 494F532D 53656C66 2D536967 6E65642D 43657274 \r\n" + 
		"  69666963 6174652D 33303533 35363332 3036301E 170D3032 30363239 30343532 \r\n" + 
		"  31355A17 0D323030 31303130 30303030 305A3031 312F302D 06035504 03132649 \r\n" + 
		"  4F532D53 656C662D 5369676E 65642D43 65727469 66696361 74652D33 30353335 \r\n" + 
		"  36333230 3630819F 300D0609 2A864886 F70D0101 01050003 818D0030 81890281 \r\n" + 
		"  8100AE55 15D0DDFA 341837F2 7315CA0A 7C0F798C D006CCD7 6396313C D78598AB \r\n" + 
		"  1618056D 357E71F7 33DAA37A C7482B02 60C864D3 DEB7CE7A E7C440BC 66BC9435 \r\n" + 
		"  AF4E862C 49AFF434 50E5B77B 65CD8EA3 BE9FA82C 7FD106EE 62B279EC 64833D11 \r\n" + 
		"  B5201BD4 85FA055B E60853BD 71434C7B DD80639A 7338849E E7F914BA 56ACBF2E \r\n" + 
		"  83D50203 010001A3 76307430 0F060355 1D130101 FF040530 030101FF 30210603 \r\n" + 
		"  551D1104 1A301882 16636973 636F2D32 3630302D 322E7469 62626F2E 636F6D30 \r\n" + 
		"  1F060355 1D230418 30168014 6EE9F450 27AD383A 04F6257C B6005036 56D14A5E \r\n" + 
		"  301D0603 551D0E04 1604146E E9F45027 AD383A04 F6257CB6 00503656 D14A5E30 \r\n" + 
		"  0D06092A 864886F7 0D010104 05000381 81003D5F A4922555 47CD9EBA D0CB70D1 \r\n" + 
		"  4932BE8E 5187E1B9 CA38DD23 2BEDD1F9 DE2A0757 A35BDA36 8C643303 23349D49 \r\n" + 
		"  BF5A950A 8350684E 8EF8C7CF 9BC21EDD 0D16A5CC F2A1AB38 755FD478 32C8A71B \r\n" + 
		"  04DB94C0 2797CDAB A5944C21 BBC04A27 44383E76 D72B0BCC 492AD7EE EAC10FF5 \r\n" + 
		"  BD767911 3AD45020 BFFA9E27 0C1EE04C 63A3\r\n" + 
		"    quit\r\n" + 
		"!\r\n" + 
		"username admin secret 5 $1$faasdfasgasdgasf.qwerqwerr1\r\n" + 
		"archive\r\n" + 
		" log config\r\n" + 
		"  hidekeys\r\n" + 
		"! \r\n" + 
		"!\r\n" + 
		"ip ssh version 2\r\n" + 
		"beep channel limit 20000\r\n" + 
		"gw-accounting syslog\r\n" + 
		"gw-accounting aaa\r\n" + 
		" acct-template sample\r\n" + 
		"!\r\n" + 
		"interface FastEthernet0/0\r\n" + 
		" ip address 192.168.231.123 255.255.255.0\r\n" + 
		" duplex auto\r\n" + 
		" speed auto\r\n" + 
		"!\r\n" + 
		"router bgp 12345\r\n" + 
		" bgp log-neighbor-changes\r\n" + 
		" !\r\n" + 
		" address-family ipv4\r\n" + 
		"  no auto-summary\r\n" + 
		"  no synchronization\r\n" + 
		"  network 192.168.231.1\r\n" + 
		" exit-address-family\r\n" + 
		"!\r\n" + 
		"ip forward-protocol nd\r\n" + 
		"ip route 0.0.0.0 0.0.0.0 192.168.231.1\r\n" + 
		"!\r\n" + 
		"!\r\n" + 
		"ip http server\r\n" + 
		"ip http secure-server\r\n" + 
		"ip http path flash:\r\n" + 
		"ip dns server\r\n" + 
		"!\r\n" + 
		"ip radius source-interface FastEthernet0/0 \r\n" + 
		"ip sla responder\r\n" + 
		"logging 192.168.231.142\r\n" + 
		"snmp-server community public RO\r\n" + 
		"snmp-server community private RW\r\n" + 
		"snmp-server location Sample City Office\r\n" + 
		"arp 192.168.231.144 0001.0203.0453 ARPA\r\n" + 
		"!\r\n" + 
		"tftp-server flash:P00308000400.bin\r\n" + 
		"radius-server attribute list usage-only\r\n" + 
		" attribute 1,40,42-43,46,49,137\r\n" + 
		"!\r\n" + 
		"radius-server attribute list bad-author\r\n" + 
		" attribute 22,27-28,56-59\r\n" + 
		"!\r\n" + 
		"radius-server host 192.168.231.53 auth-port 1812 acct-port 1813\r\n" + 
		"radius-server timeout 30\r\n" + 
		"radius-server key test\r\n" + 
		"radius-server authorization default Framed-Protocol ppp\r\n" + 
		"radius-server vsa send accounting\r\n" + 
		"radius-server vsa send authentication\r\n" + 
		"!\r\n" + 
		"control-plane\r\n" + 
		"!\r\n" + 
		"voice-port 1/0/0\r\n" + 
		"!\r\n" + 
		"voice-port 1/0/1\r\n" + 
		"!\r\n" + 
		"telephony-service\r\n" + 
		" load 7912 P00308000400\r\n" + 
		" max-ephones 52\r\n" + 
		" max-dn 10\r\n" + 
		" ip source-address 192.168.1.11 port 2000\r\n" + 
		" auto assign 50 to 60\r\n" + 
		" max-conferences 4 gain -6\r\n" + 
		" web admin system name admin password examplepass\r\n" + 
		" dn-webedit \r\n" + 
		" time-webedit \r\n" + 
		" transfer-system full-consult\r\n" + 
		" create cnf-files version-stamp Jan 01 2002 00:00:00\r\n" + 
		"!\r\n" + 
		"!\r\n" + 
		"ephone-dn  1\r\n" + 
		" number 1001\r\n" + 
		" description Alex Description\r\n" + 
		" name Alex Sample\r\n" + 
		" hold-alert 30 originator\r\n" + 
		"!\r\n" + 
		"line con 0\r\n" + 
		"line aux 0\r\n" + 
		"line vty 0 4\r\n" + 
		" password verygoodpassword\r\n" + 
		"!\r\n";
	@BeforeClass
	public static void setUpBeforeClass() {
		// Runs once before any test, giving log4j a basic console configuration so logging from
		// the code under test has an appender.
		BasicConfigurator.configure();
		// Lres is reinitialised for Locale.ENGLISH before any policy is checked.
		Lres.reinit(Locale.ENGLISH);
	}

	/**
	 * Both rules hold for realConfig, so checkViolations must return null rather than an empty
	 * table. These rules carry no rule id, which never shows because nothing is reported.
	 */
	@Test
	public void testNoViolations() throws SyntaxErrorException, EvaluationException {
		DataTable rules = new DataTable(CompliancePolicy.VFT_RULE);
		DataRecord rec = rules.addRecord();
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		// File mode evaluates the expression once against the whole text. It is true here because
		// the text contains 'aaa new-model' and has no 'no aaa new-model' line.
		rec.setValue("expression", "contains({X},'aaa new-model') && !contains({X}, 'no aaa new-model')");
		rec = rules.addRecord();
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		// ~= matches a regular expression against the whole text. (?s) lets .* cross the CRLF
		// breaks, so 'username' and 'secret 5 ' only need to occur in that order; here they sit on
		// the same line.
		rec.setValue("expression", "{X}~=\"(?s).*username.*secret 5 .*\"");
		
		DataTable violations = CompliancePolicy.checkViolations(null, null, "TestPolicy", rules, realConfig);
		Assert.assertEquals("Result should be empty", null, violations);
	}

	/**
	 * Expected rows have five fields: policy name, rule id, severity, expression and config line
	 * number. Rules with no severity set are reported with 3, and file-mode rules give NULL for
	 * the line.
	 */
	@Test
	public void testRealViolations() throws SyntaxErrorException, EvaluationException {
		DataTable rules = new DataTable(CompliancePolicy.VFT_RULE);
		DataRecord rec = rules.addRecord();
		rec.setValue("rule", "1_1_1_2");
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		// The config has 'aaa authentication ppp' but no 'aaa authentication login', so this
		// evaluates false and is reported, as is the enable rule below.
		rec.setValue("expression", "contains({X},'aaa authentication login')");
		rec = rules.addRecord();
		rec.setValue("rule", "1_1_1_3");
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		rec.setValue("expression", "contains({X},'aaa authentication enable')");
		rec = rules.addRecord();
		rec.setValue("rule", "1_1_1_4");
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		// Fails on realConfig because 'login authentication' never appears after a line
		// aux/con/tty/vty header; the vty block holds only a password line.
		rec.setValue("expression", "{X}~=\"(?s).*line ((aux)|(con.*)|(tty)|(vty)).*login authentication.*\"");
		rec = rules.addRecord();
		rec.setValue("rule", "1_1_5_3");
		rec.setValue("severity", 4);
		// Line mode evaluates the expression on each line alone and produces one violation per
		// failing line. Without (?s), the regex only has to match within that single line.
		rec.setValue("mode", CompliancePolicy.RULE_MODE_LINE);
		rec.setValue("expression", "!({X}~=\".*snmp-server community ((public)|(private)).*\")");
		
		DataTable violations = CompliancePolicy.checkViolations(null, null, "TestPolicy", rules, realConfig);
		// The assertion depends on rows coming in rule order, and in ascending line order within
		// the line-mode rule.
		Assert.assertEquals("TestPolicy|1_1_1_2|3|contains({X},'aaa authentication login')|NULL|\n" +
							"TestPolicy|1_1_1_3|3|contains({X},'aaa authentication enable')|NULL|\n" + 
							"TestPolicy|1_1_1_4|3|{X}~=\"(?s).*line ((aux)|(con.*)|(tty)|(vty)).*login authentication.*\"|NULL|\n" + 
							"TestPolicy|1_1_5_3|4|!({X}~=\".*snmp-server community ((public)|(private)).*\")|140|\n" + 
							"TestPolicy|1_1_5_3|4|!({X}~=\".*snmp-server community ((public)|(private)).*\")|141|\n",
							violationsToString(violations));
	}
	
	@Test
	public void testRegexRulesWithoutViolations() throws SyntaxErrorException, EvaluationException {
		// The header and 'login authentication' sit on separate lines. The file-mode regex still
		// matches because (?s) lets .* span the CRLF, so there is no violation and the result is
		// null.
		String config = "line vty 0 4\r\n" + 
				" login authentication\r\n";

		DataTable rules = new DataTable(CompliancePolicy.VFT_RULE);
		DataRecord rec = rules.addRecord();
		rec.setValue("rule", "1_1_1_4");
		rec.setValue("mode", CompliancePolicy.RULE_MODE_FILE);
		rec.setValue("expression", "{X}~=\"(?s).*line ((aux)|(con.*)|(tty)|(vty)).*login authentication.*\"");
		DataTable violations = CompliancePolicy.checkViolations(null, null, "TestPolicy", rules, config);
		Assert.assertEquals("Result should be empty", null, violations);
	}
	
	@Test
	public void testRegexRulesWithViolations() throws SyntaxErrorException, EvaluationException {
		// Two-line config where both lines match the community pattern. The negated line rule
		// therefore fails on each and reports positions 1 and 2, which shows that line counting
		// starts at 1.
		String config2 = "snmp-server community public RO\r\n" + 
				"snmp-server community private RW\r\n";
		
		DataTable rules = new DataTable(CompliancePolicy.VFT_RULE);
		DataRecord rec = rules.addRecord();
		rec.setValue("rule", "1_1_5_3");
		// An explicit severity of 4 replaces the default 3 in the third field of each row.
		rec.setValue("severity", 4);
		rec.setValue("mode", CompliancePolicy.RULE_MODE_LINE);
		rec.setValue("expression", "!({X}~=\".*snmp-server community ((public)|(private)).*\")");
		
		DataTable violations = CompliancePolicy.checkViolations(null, null, "TestPolicy", rules, config2);
		Assert.assertNotNull("Should be some violations", violations);
		Assert.assertEquals("TestPolicy|1_1_5_3|4|!({X}~=\".*snmp-server community ((public)|(private)).*\")|1|\n" + 
				"TestPolicy|1_1_5_3|4|!({X}~=\".*snmp-server community ((public)|(private)).*\")|2|\n", 
				violationsToString(violations));
	}
	
	/**
	 * Turns the result into one string row per record: each field's toString followed by '|', then
	 * a newline, so every expected row ends in '|\n'. A null table becomes the single word NULL,
	 * so a missing result fails the string comparison instead of throwing.
	 */
	private String violationsToString(DataTable violations) {
		if (violations == null)
			return "NULL";
		StringBuilder sb = new StringBuilder();
		for (DataRecord rec : violations) {
			for(int i = 0; i < rec.getFieldCount(); i++){
				// Null fields, such as the line number of a file-mode violation, print as NULL.
				String value = rec.getValue(i) == null ? "NULL" : rec.getValue(i).toString();
				sb.append(value + "|");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
