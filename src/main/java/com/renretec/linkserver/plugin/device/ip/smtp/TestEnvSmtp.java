/*
 * JUnit test that runs the SMTP discoverable service's check against a fixed external SMTP host
 * with a 7000 timeout, passing whenever a non-null result list comes back, so it needs network
 * access to that host.
 */
package com.renretec.linkserver.plugin.device.ip.smtp;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpServiceDefinition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestEnvSmtp {
  
  private static final String SMTP_HOST = "smtp.yandex.ru";
  private static final int TIMEOUT = 7000;
  
  @Test
  public void checkTest() {
    
    // One-row settings table built from the SMTP definition's short settings format.
    DataTable props = new DataTable(SmtpServiceDefinition.VFT_SMTP_SETTINGS_SHORT, 1);
    AbstractDiscoverableService service = new SmtpDiscoverableService(props);
    List<DiscoveryResultItem> res = service.check(null, SMTP_HOST, TIMEOUT, 1);
    
    Assert.assertNotNull(res);
  }
}
