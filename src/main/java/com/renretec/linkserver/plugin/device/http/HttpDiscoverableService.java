/*
 * Discovery probe for HTTP services. For each candidate address and settings record it makes one
 * HttpMonitor request, and it reports the record as a discovery result when the request succeeds.
 * Success is judged by HttpMonitoringResult.isSuccess, so any non-empty reply counts, whatever its
 * status code.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class HttpDiscoverableService extends MultiSettingsDiscoverableService
{
  public static final String HTTP_VERSION_EXPRESSION = "HTTP/\\d.\\d";

  public static Pattern HTTP_VERSION_REGEX = Pattern.compile(HTTP_VERSION_EXPRESSION);
  public static final String VF_HTTP_RESULT_HEADERS = "headers";
  public static final String VF_HTTP_RESULT_REPLY_CODE = "replyCode";

  public HttpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout,
      int triesCount, DataRecord connectionProperties)
  {
    // A non-positive discovery timeout falls back to the timeout field of this service's own
    // connection properties, not of the record passed in. For example, 0 with a stored 3000 gives
    // 3000. The long is then cast to int for HttpMonitor.
    long timeout = discoveryTimeout <= 0 ? getConnectionProperties().rec().getLong("timeout") : discoveryTimeout;

    HttpMonitoringResult result = HttpMonitor.create(address, connectionProperties, (int) timeout).execute();

    // Returns null, not an empty list, when the request fails.
    return result.isSuccess() ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties)) : null;
  }
}
