/*
 * Describes the discovery server action. It binds the action name to DiscoveryAction, applies the
 * given description, icon, index, permissions and headless flag, and exposes the StageHolder that
 * DiscoveryAction reads back through StageHolderProvider.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

import java.util.Collection;

public class DiscoveryActionDefinition extends ServerActionDefinition implements StageHolderProvider {

    private StageHolder stageHolder;

    public DiscoveryActionDefinition(String name, String descriptionString, StageHolder aStageHolder, String iconString, int index, Permissions permissions, boolean headless) {
	super(name, DiscoveryAction.class);
	this.stageHolder = aStageHolder;

	setDescription(descriptionString);
	setIcon(iconString);
	setHeadless(headless);
	setIndex(index);
	setPermissions(permissions);
    }

    @Override
    protected void registerCommands() {
	// Registers every command of every stage definition, in the holder's order, so the action can
	// issue each stage's edit-data commands.
	for (StageDefinition eachStageDescription : this.stageHolder.getStageDefinitions()) {
	    Collection<EditData> commands = eachStageDescription.getCommands();
	    for (GenericActionCommand eachCommand : commands) {
		registerCommand(eachCommand);
	    }
	}
    }

    @Override
    public StageHolder getStageHolder() {
	return stageHolder;
    }

    @Override
    public boolean getShowStatusReport() {
	// Always false, so DiscoveryAction never shows the status report for actions built from this
	// definition.
	return false;
    }
}
