/*
 * Runs a dialog wizard that creates IP SLA tests. The user picks a wizard type, and for types
 * outside 8 to 12 a source/target path. The user then picks source devices, targets, test
 * parameters and a schedule, which IpSlaTestsBuilder turns into tests. Afterwards the action
 * offers to enable responders on targets, then copies running to startup configuration where
 * needed and requests synchronization of each source. Wizard state lives in instance fields that
 * execute must fill before the private helpers read it, and a cancelled or empty dialog ends the
 * action with null.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaCashingProxy;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaDeviceDescription;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaParameters;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaSchedule;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaTestsBuilder;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.batik.svggen.font.table.Device;
import org.apache.commons.collections.FastArrayList;

public class CreateTestsAction extends ServerAction
{
	
	private static final String	FIELD_TYPE							= "type";
	
	private static final String	REQUEST_ID_CREATE_TESTS				= "createTests";
	private static final String	FIELD_PATH							= "path";
	private static final String	FIELD_TARGET_TYPE					= "targetType";
	private static final String	FIELD_TARGET_FROM_CONTEXT			= "targetFromContext";
	private static final String	FIELD_TARGET_MANUAL					= "targetManual";
	
	/**
	 * Values of the targetType field that the enable bindings and selectTargetList compare
	 * against: 0 means a device context is picked, 1 means an address is typed in.
	 */
	private static final Integer	VAL_TARGET_CONTEXT = 0;
	private static final Integer	VAL_TARGET_MANUAL = 1;
	
	/**
	 * Wizard type index from the first dialog; selectTargetList and createParametersTable also
	 * read it.
	 */
	private int							type;
	private List<IpSlaDeviceDescription>	sourceList;
	private List<IpSlaDeviceDescription>	targetList;
	/**
	 * Path index 0 to 2 from the path dialog; it stays 0 for wizard types 8 to 12 and is still
	 * handed to the builder.
	 */
	private int							path;
	/**
	 * Kept between build retries so the user's parameter edits survive a failed attempt.
	 */
	private DataTable					tableParameters;
	
	private static TableFormat getTypeFormat()
	{
		TableFormat format = new TableFormat(1, 1);
		format.addField(FieldFormat.create(FIELD_TYPE, 'I', Cres.get().getString("type")).setEditor("list").setSelectionValues(IpSlaHelper.getWizardTestTypeValues()));
		return format;
	}
	
	private static TableFormat getPathFormat()
	{
		TableFormat format = new TableFormat(1, 1);
		format.addField(FieldFormat.create(FIELD_PATH, 'I', Lres.get().getString("path")).setEditor("list").setSelectionValues(IpSlaHelper.getWizardPathValues()));
		return format;
	}
	
	/**
	 * Builds the editable target rows, with the row count left open for selectTargetList to
	 * narrow. When onlyManual is true the type column is fixed to manual and made read-only.
	 */
	private static TableFormat getTargetSelectTableFormat(boolean onlyManual)
	{
		TableFormat format = new TableFormat(1, Integer.MAX_VALUE);
		FieldFormat<Object> fieldType = FieldFormat.create(FIELD_TARGET_TYPE, 'I', Lres.get().getString("targetType")).setSelectionValues(IpSlaHelper.getSelectTargetTypeValues());
		if (onlyManual)
		{
			fieldType.setDefault(IpSlaHelper.SELECT_TARGET_TYPE_MANUAL).setReadonly(true);
		}
		format.addField(fieldType);
		format.addField(FieldFormat.create(FIELD_TARGET_FROM_CONTEXT, 'S', Cres.get().getString("device")).setEditor("context"));
		format.addField(FieldFormat.create(FIELD_TARGET_MANUAL, 'S', Cres.get().getString("address")));
		// Each binding enables one input per row: with targetType 0 the expression reads
		// "{targetType} == 0", which enables targetFromContext and leaves targetManual disabled.
		format.addBinding("targetFromContext#enabled", "{" + FIELD_TARGET_TYPE + "} == " + VAL_TARGET_CONTEXT);
		format.addBinding("targetManual#enabled", "{" + FIELD_TARGET_TYPE + "} == " + VAL_TARGET_MANUAL);
		return format;
	}
	
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		IpSlaContextPlugin.LOGGER.debug("Start create test action");
		DataTable dtType = getProcessor().editData(Lres.get().getString("dialogCreateSelectType"), createTypeTable(), false, false);
		if (dtType == null || dtType.getRecordCount() == 0)
			return null;
		type = dtType.rec().getInt(FIELD_TYPE);
		DataTable dtPath = null;
		
		// Clears wizard state in the fields before this run's dialogs fill it in.
		sourceList = null;
		targetList = null;		
		path = 0;
		// wizard types 8 to 12 skip the path selection dialog
		if (type != 9 && type != 8 && type != 10 && type != 11 && type != 12)
		{
			dtPath = getProcessor().editData(Lres.get().getString("dialogCreateSelectPath"), createPathsTable(), false, false);
			if (dtPath == null || dtPath.getRecordCount() == 0)
				return null;		
			path = dtPath.rec().getInt(FIELD_PATH);
		
			
			// Path 0 takes one source and one target, 1 takes one source and many targets, and 2
			// takes many of each; any other value ends the action.
			switch (path)
			{
				case 0:
				{
					sourceList = selectSourceDeviceList(Lres.get().getString("dialogSelectSource"), true);
					targetList = selectTargetList(Lres.get().getString("dialogSelectTarget"), true);
					break;
				}
				case 1:
				{
					sourceList = selectSourceDeviceList(Lres.get().getString("dialogSelectSource"), true);
					targetList = selectTargetList(Lres.get().getString("dialogSelectTargets"), false);
					break;
				}
				case 2:
				{
					sourceList = selectSourceDeviceList(Lres.get().getString("dialogSelectSources"), false);
					targetList = selectTargetList(Lres.get().getString("dialogSelectTargets"), false);
					break;
				}
				default:
				{
					return null;
				}
			}
		} 
		else
		{
			// Type 12 takes a single source and target, while types 8 to 11 take many sources
			// aimed at one target.
			if (type == 12)
			{
				sourceList = selectSourceDeviceList(Lres.get().getString("dialogSelectSource"), true);
				targetList = selectTargetList(Lres.get().getString("dialogSelectTarget"), true);
			}
			else
			{
				sourceList = selectSourceDeviceList(Lres.get().getString("dialogSelectSources"), false);
				targetList = selectTargetList(Lres.get().getString("dialogSelectTarget"), true);			
			}
		}
		
		// A cancelled selection returns null and an empty one gives an empty list; either ends the
		// action before any dialog for parameters.
		if (sourceList == null || sourceList.isEmpty() || targetList == null || targetList.isEmpty())
			return null;
		
		// A null table makes createParametersAndBuild create and bind a fresh parameter table on
		// its first pass.
		tableParameters = null;
		createParametersAndBuild();
		
		// Runs whether or not the parameter or schedule dialog was cancelled, because
		// createParametersAndBuild reports no outcome to execute.
		enableResponders();
		
		// Each source device has its running configuration copied to startup when IpSlaHelper
		// decides it is needed, then its synchronization is requested.
		for (IpSlaDeviceDescription ref : sourceList)
		{
			IpSlaHelper.copyRunningConfToStartupIfNecessary(ref.getContext());
			IpSlaContextPlugin.LOGGER.debug("Starting synchronization for '" + ref.getAddress() + "'");
			ref.getContext().requestSynchronization();
		}
		return null;
	}
	
	/**
	 * Asks once per distinct target context, tracking contexts by their toString value in the
	 * list. Targets without a context are skipped, and a declined confirmation leaves that
	 * responder as it is.
	 */
	private void enableResponders() throws ContextException
	{
		IpSlaCashingProxy proxy = new IpSlaCashingProxy();
		FastArrayList list = new FastArrayList();
		for (IpSlaDeviceDescription target : targetList)
		{
			DeviceContext responder = target.getContext();
			if (responder != null && !IpSlaUtils.isResponderEnabled(proxy, responder) && !list.contains(target.getContext().toString()))
			{
				list.add(target.getContext().toString());
				String description = responder.getDescription();
				if (getProcessor().confirm(MessageFormat.format(Lres.get().getString("confirmEnableResponder"), description)))
				{
					IpSlaUtils.enableResponder(proxy, responder, true);
				}
			}
		}
	}
	
	/**
	 * Shows the parameter dialog, then the schedule dialog, then builds. On IpSlaException it
	 * shows the incorrect-field message, and on ContextException the exception text, then calls
	 * itself again. Because tableParameters is then non-null, the retry reopens the dialog with
	 * the user's earlier values. Cancelling either dialog stops the retries.
	 */
	private void createParametersAndBuild() throws ContextException
	{
		// Bindings are processed only when the table is first created, so a retry does not
		// overwrite values the user entered.
		if (tableParameters == null)
		{
			tableParameters = createParametersTable(type);
			Evaluator evaluator = new Evaluator(tableParameters);
			tableParameters = DataTableUtils.processBindings(tableParameters, evaluator);
		}
		tableParameters = getProcessor().editData(Lres.get().getString("dialogCreateParameters"), tableParameters, false, false);
		
		if (tableParameters == null || tableParameters.getRecordCount() == 0)
			return;
		
		// The schedule table is created anew on every attempt, so schedule edits are not carried
		// into a retry.
		DataTable tableSchedule = createScheduleTable();
		tableSchedule = getProcessor().editData(Lres.get().getString("dialogCreateSchedule"), tableSchedule, false, false);
		if (tableSchedule == null || tableSchedule.getRecordCount() == 0)
			return;
		try
		{
			buildTest(sourceList, targetList, path, tableParameters, tableSchedule);
		}
		catch (IpSlaException ex)
		{
			String message = MessageFormat.format(Lres.get().getString("messageIncorrectField"), ex.getMessage());
			getProcessor().showMessage(message);
			createParametersAndBuild();
		}
		catch (ContextException ex)
		{
			getProcessor().showMessage(ex.getMessage());
			createParametersAndBuild();
		}
	}
	
	/**
	 * Starts from a copy of the shared schedule format so the defaults set here stay local to this
	 * wizard.
	 */
	private DataTable createScheduleTable()
	{
		TableFormat format = IpSlaSchedule.FORMAT.clone();
		format.getField("rttMonScheduleAdminRttLife").setDefault(Integer.MAX_VALUE);
		format.getField("rttMonScheduleAdminRttStartTime").setDefault(1L);
		format.getField("rttMonScheduleAdminConceptRowAgeout").setDefault(0);
		
		DataTable table = new DataTable(format, 1);
		return table;
	}
	
	private void buildTest(List<IpSlaDeviceDescription> sourceList, List<IpSlaDeviceDescription> targetList, int path, DataTable tableParameters, DataTable tableSchedule) throws ContextException, IpSlaException
	{
		IpSlaTestsBuilder builder = new IpSlaTestsBuilder(sourceList, targetList, tableParameters, tableSchedule, path);
		// The builder gets the caller's username and this action's processor.
		builder.execute(getCallerController().getUsername(), getProcessor());
	}
	
	/**
	 * Returns null when the dialog is cancelled. A row with a blank device or address reopens the
	 * whole dialog empty, and rows already entered are discarded.
	 */
	private List<IpSlaDeviceDescription> selectTargetList(String title, boolean singleSelection)
	{
		// IpSlaUtils.isUrlInsteadTarget(type, true) decides whether only manually typed targets
		// are allowed for this wizard type.
		TableFormat format = getTargetSelectTableFormat(IpSlaUtils.isUrlInsteadTarget(type, true));
		if (singleSelection)
		{
			format.setMaxRecords(1);
			format.setUnresizable(true);
		}
		else
		{
			format.setMaxRecords(Integer.MAX_VALUE);
		}
		List<IpSlaDeviceDescription> result = new LinkedList<IpSlaDeviceDescription>();
		DataTable dt = new DataTable(format);
		dt = getProcessor().editData(title, dt);
		if (dt == null)
			return null;
		for (DataRecord rec : dt.getRecords())
		{
			// Only the value 0 is treated as a context row; any other targetType value is read as
			// a manual address.
			if (rec.getInt(FIELD_TARGET_TYPE).equals(VAL_TARGET_CONTEXT))
			{
				String context = rec.getString(FIELD_TARGET_FROM_CONTEXT);
				if (context == null || context.isEmpty())
					return selectTargetList(title, singleSelection);
				// The entered path is resolved to a device context on behalf of the calling user.
				DeviceContext deviceContext = (DeviceContext)Server.getContextManager().get(context, Server.getCallerController());
				IpSlaDeviceDescription ref = new IpSlaDeviceDescription(deviceContext);
				result.add(ref);
			}
			else
			{
				String manualAddress = rec.getString(FIELD_TARGET_MANUAL);
				if (manualAddress == null || manualAddress.isEmpty())
					return selectTargetList(title, singleSelection);
				result.add(new IpSlaDeviceDescription(manualAddress));
			}
		}
		return result;
	}
	
	/**
	 * Opens the entity picker limited to one device type and expanded at the caller's devices
	 * path. It passes singleSelection through, and each chosen reference is resolved to a
	 * DeviceContext.
	 */
	private List<IpSlaDeviceDescription> selectSourceDeviceList(String title, boolean singleSelection)
	{
		List<String> deviceClassList = Collections.singletonList(ContextUtils.getTypeForClass(Device.class));
		String expandedContext = ContextUtils.devicesContextPath(getCallerController().getUsername());
		List<Reference> list = getProcessor().selectEntities(new RequestIdentifier(REQUEST_ID_CREATE_TESTS), title, deviceClassList, "", null, expandedContext, true, false, false, false, false, false, singleSelection);
		List<IpSlaDeviceDescription> result = new LinkedList<IpSlaDeviceDescription>();
		for (Reference ref : list)
		{
			result.add(new IpSlaDeviceDescription((DeviceContext)Server.getContextManager().get(ref.getContext(), Server.getCallerController())));
		}
		return result;
	}
	
	private DataTable createPathsTable()
	{
		return new DataTable(getPathFormat(), true);
	}
	
	/**
	 * Copies the shared parameter format, hides some fields, and maps the wizard type to preset
	 * RTT type and protocol values; for example, wizard type 2 gives RTT type 5 and protocol 3.
	 */
	private DataTable createParametersTable(int wizardType)
	{
		TableFormat format = IpSlaParameters.FORMAT.clone();
		// hidden by default, the advanced wizard type shows most of them again
		format.getField("rttMonCtrlAdminRttType").setHidden(true);
		format.getField("rttMonCtrlAdminStatus").setHidden(true);
		format.getField("rttMonEchoAdminSourceAddress").setHidden(true);
		format.getField("rttMonEchoAdminTargetAddress").setHidden(true);
		format.getField("rttMonEchoAdminTargetAddressString").setHidden(true);

		
		Integer type = null;
		Integer protocol = null;
		
		switch (wizardType)
		{
			case 0:
			{
				type = 1;
				protocol = 2;
				break;
			}
			case 1:
			{
				type = 2;
				protocol = 2;
				break;
			}
			case 2:
			{
				type = 5;
				protocol = 3;
				break;
			}
			case 3:
			{
				type = 6;
				protocol = 24;
				break;
			}
			case 4:
			{
				type = 9;
				protocol = 27;
				break;
			}
			case 5:
			{
				type = 16;
				protocol = 34;
				break;
			}			
			case 6:
			{
				type = 13;
				protocol = 32;
				break;
			}
			case 7:
			{
				type = 14;
				protocol = 33;
				break;
			}
			case 8:
			{
				type = 8;
				protocol = 26;
				break;
			}
			case 9:
			{
				type = 11;
				protocol = 29;
				break;
			}			
			case 10:
			{
				type = 12;
				protocol = 30;
				break;
			}
			case 11:
			{
				type = 7;
				protocol = 25;
				break;
			}
			// Type 12 shows the type and address fields again and makes the type editable; it
			// leaves both presets null.
			case 12:
			{
				format.getField("rttMonCtrlAdminRttType").setHidden(false).setReadonly(false);
				format.getField("rttMonEchoAdminSourceAddress").setHidden(false);
				format.getField("rttMonEchoAdminTargetAddress").setHidden(false);
				format.getField("rttMonEchoAdminTargetAddressString").setHidden(false);
				break;		
			}
			default:
			{
				// An unknown type is only logged; the table is still built, with null presets.
				IpSlaContextPlugin.LOGGER.error("Unknown wizard type");
			}
		}
		
		DataTable table = new DataTable(format, true);
		DataRecord rec = table.rec();
		// Writes the presets into the single default record; for type 12 or an unknown type both
		// values written are null.
		rec.setValue("rttMonCtrlAdminRttType", type);
		rec.setValue("rttMonEchoAdminProtocol", protocol);
		return table;
	}
	
	private DataTable createTypeTable()
	{
		return new DataTable(getTypeFormat(), true);
	}
}
