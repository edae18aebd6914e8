/*
 * Server action on a device that runs service discovery again on that device's address through the
 * staged discovery flow. createStageHolder wires five stages. Service selection, a constant
 * one-address list and constant options feed the discovery stage, and the results stage reads
 * discovery and options. execute builds the stages from the device's address and hands them to
 * DiscoveryPerformer with this action as the listener. The listener ignores any devices that are
 * created.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.discovery.ConstantOptionsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.ConstantValueStageDescription;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryListener;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryPerformer;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ServicesSelectionStageDefinition;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ReDiscoverServicesAction extends ServerAction implements DiscoveryListener
{
  
  public static StageHolder createStageHolder(String addressString)
  {

    List<StageDefinition> stages = new LinkedList<StageDefinition>();

    // The user picks and sets up the services to probe in this stage.
    ServicesSelectionStageDefinition servicesSelectionStageDescription = new ServicesSelectionStageDefinition(Lres.get().getString("servicesSelectionAndSetup"));

    // Options
    AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription =
        new ConstantOptionsStageDescription("options");

    // The address list is fixed to this one device, so only the services are up to the user.
    ConstantValueStageDescription addressesStageDescription =
        new ConstantValueStageDescription("addresses", Collections.singletonList(addressString));

    // Discovery takes its addresses, services and options from the three stages built above.
    DiscoveryStageDescription discoveryStageDescription =
        new DiscoveryStageDescription(Lres.get().getString("discovery"),
            addressesStageDescription, servicesSelectionStageDescription, optionsStageDescription);

    // Results use the discovery output together with the same options stage.
    ResultsStageDescription resultsStageDescriptions =
        new ResultsStageDescription(Lres.get().getString("discoveryResults"),
            discoveryStageDescription, optionsStageDescription);

    // Every stage goes into the list, including those that only feed others; the discovery and
    // results stages are also given to the holder separately.
    stages.add(servicesSelectionStageDescription);
    stages.add(addressesStageDescription);
    stages.add(optionsStageDescription);
    stages.add(discoveryStageDescription);
    stages.add(resultsStageDescriptions);

    return new StageHolder(stages, discoveryStageDescription, resultsStageDescriptions);
    
  }

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    // The cast needs a device context and throws ClassCastException for any other context.
    // ReDiscoverServicesActionDefinition adds this action only to DefaultDeviceContext with the IP
    // driver.
    String address = ((DeviceContext) getDefiningContext()).getAddress();
    StageHolder stages = createStageHolder(address);
    
    // The performer runs under the caller's controller and user name and reports back to this
    // action.
    new DiscoveryPerformer(getCallerController(), getProcessor(), getCallerController().getUsername(), stages).execute(this);

    return null;
  }

  @Override
  public void processCreatedDevices(List<DeviceContext> createdDevices, String userName)
  {
  }
}
