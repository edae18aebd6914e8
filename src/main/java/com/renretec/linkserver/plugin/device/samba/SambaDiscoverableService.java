package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DeviceRecommendation;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.Util;

import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SambaDiscoverableService implements DiscoverableService {

	
	public SambaDiscoverableService(DataTable connectionPropertiesVariants) {
	}
	
	
	
	@Override
	public List<DiscoveryResultItem> check(DiscoverableServiceDefinition serviceDefinition, String address, long timeout, int retriesCount) {

		List<DiscoveryResultItem> res = new LinkedList<DiscoveryResultItem>();
		
		// Runs at most retriesCount times. Only a MalformedURLException starts another attempt;
		// success or an SmbException ends the loop through the break. A retriesCount of 0 or less
		// returns an empty list.
		for ( int retry = retriesCount; retry > 0; --retry ) {
			
			// Cleared so that a retry never keeps items from an earlier attempt.
			res.clear();
			
			String path = "smb://" + address + "/";
			
			try {
				SmbFile file = new SmbFile(path);
				
				if ( file.isDirectory() ) {
					
					SmbFile[] list = file.listFiles();
					// Share counter for name suffixes: the first share gets no number and later
					// ones get 2, 3 and so on. Example: shares a and b on one host give X_smb and
					// X_smb2, where X is Util.descriptionToName(address).
					int i = 1;
					
					for ( SmbFile sub : list ) {
						// Entries that are not shares are skipped and do not advance the counter.
						if ( sub.getType() == SmbFile.TYPE_SHARE ) {
							
							DataRecord parameters = new DataRecord(SambaDeviceDriver.VFT_CONNECTION_PROPERTIES);
							
							String shareName = extractShareName(sub);
							
							String descriptionToName = Util.descriptionToName(address);
							
							String completeName = descriptionToName + "_smb" + ( i > 1 ? String.valueOf(i) : "" );
							
							parameters.setValue(SambaDeviceDriver.VF_CONNECTION_PROPERTIES_ADDRESS, address);
							parameters.setValue("path", shareName);
							
							// The second argument joins the converted address and the share name
							// with an underscore.
							DeviceRecommendation dr = new DeviceRecommendation(completeName, descriptionToName + "_" + shareName);
							
							DiscoveryResultItem item = new DiscoveryResultItem(serviceDefinition,
									parameters, dr);
							
							res.add(item);

							++i;
						}							
					}					
				}

			} catch ( MalformedURLException ex ) {
				SambaService.LOGGER.debug(ex);
				continue;				
			} catch ( SmbException ex ) {
				// An SmbException falls through to the break, so the items collected before the
				// failure are returned.
				SambaService.LOGGER.debug(ex);
			}
			
			break;
		}
		
		return res;		
	}



	private String extractShareName(SmbFile sub) {
		String path = sub.getPath();
		return path.replaceFirst("smb://", "").replaceFirst("[^/]+/", "").replaceFirst("/$", "");		
		
	}
	


}
