/*
 * Runs the inherited asset-reading test against the EbayShoppingService descriptor with the CXF
 * stack switched on instead of Axis.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.EbayShoppingService;

import java.util.LinkedList;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverAcceptanceCxfEbayShoppingServiceAssetReadingTests
        extends SoapDeviceDriverAcceptanceAssetReadingTestCase
{
    @Override
    protected void changeConnectionPropertiesRecord(DataRecord aDataRecord)
    {
        // super runs first so wsdlUrl is still written; useCXF is then set to true, replacing the
        // false that the base writes.
        super.changeConnectionPropertiesRecord(aDataRecord);
        aDataRecord.setValue("useCXF", true);
    }

    @Override
    protected List<String> expectedAssetNames()
    {
        return new LinkedList<String>()
        {{
            // The expected id is a fixed namespace-qualified name in braces form, not one derived
            // from the descriptor.
            add("{urn:ebay:apis:eBLBaseComponents}Shopping");
        }};
    }

    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new EbayShoppingService();
    }
}
