/*
 * Connects a time recorder device to attendance tracking. install registers a listener for the
 * device's CR event and a custom synchronization handler for its TBL_WL table, and uninstall
 * removes both. Each CR event becomes a one-record attendance table holding the card ID, device
 * path, in/out type and timestamp. That table is fired on the attendance context, then stored as
 * the matching cardholder's lastTransaction variable.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;

import java.util.Date;

public class TimeRecorderController extends AbstractServerDeviceController {

	/**
	 * Remote table that install hands to CardholdersSynchronizationHandler in place of the default
	 * synchronization.
	 */
	public static final String REMOTE_VARIABLE_WL_TBL = "TBL_WL";
	public static final String REMOTE_EVENT_CR = "CR";

	// reference constants
	private static final String REF_CR_ID = "id";
	private static final String REF_CR_TYPE = "type";
	private static final String REF_CR_DATE = "date";

	public TimeRecorderController() {
		super("timerecorder", Lres.get().getString("timeRecorder"));
	}
	
	@Override
	public void install(DeviceContext deviceContext) throws ContextException {
		super.install(deviceContext);

		// The listener is a single field instance, so uninstall removes the same object that is
		// registered here.
		deviceContext.addEventListener(REMOTE_EVENT_CR, eventListener);
		deviceContext.setCustomSynchronizationHandler(REMOTE_VARIABLE_WL_TBL, new CardholdersSynchronizationHandler(), false);
	}

	public void uninstall() {
		getDeviceContext().removeEventListener(REMOTE_EVENT_CR, eventListener);
		getDeviceContext().removeCustomSynchronizationHandler(REMOTE_VARIABLE_WL_TBL);
	}

	public String getDeviceIconId() {
		return null;
	}
	
	/**
	 * Runs for each CR event from the device. The attendance event is fired before the cardholder
	 * lookup, so it goes out even when no cardholder matches the card. An unknown recorder type
	 * throws before anything is fired.
	 */
	private ServerEventListener eventListener = new ServerEventListener() {

		public void handle(Event event) throws EventHandlingException {

			AttendanceContext atCtx = (AttendanceContext) Server.getContextManager().get("attendance",
			        Server.getCallerController());

			DataTable dt = new DataTable(AttendanceContext.EFT_ATTENDANCE);
			DataRecord dr = dt.addRecord();

			String cardID = event.getData().rec().getString(REF_CR_ID);
			dr.setValue("cardId", cardID);

			dr.setValue("device", getDeviceContext().getPath());

			int recorderType = event.getData().rec().getInt(REF_CR_TYPE);

			// Recorder types 0 and 2 both count as in, and 1 and 3 count as out; for example, type
			// 3 stores "out".
			switch (recorderType) {
				case 0 :
				case 2 : {
					dr.setValue("type", "in");
					break;
				}

				case 1 :
				case 3 : {
					dr.setValue("type", "out");
					break;
				}

				default:

					// The message adds the type's display label, taken at the same index from the
					// selection values of the event format's type field.
					throw new EventHandlingException("Unknown time recorder event type: " + recorderType + " (" + event.getData().getFormat().getField("type").getSelectionValues().get(recorderType) + ")");
			}

			Date timestamp = event.getData().rec().getDate(REF_CR_DATE);
			dr.setValue("timestamp", timestamp);

			// re-fire the device event as an attendance event
			atCtx.fireEvent("attendance", dt);

			// store the event as the cardholder's last transaction
			CardholderContext cardholder = null;
			try {
				cardholder = atCtx.getCardholder(cardID, timestamp);
			} catch (ContextException ex) {
				throw new EventHandlingException("Failed to get cardholders context (card ID: " + cardID + "): " + ex.getMessage(), ex);
			}

			// If no cardholder matches this card at this time, the attendance event has already
			// fired and only the lastTransaction update is skipped.
			if (cardholder == null) {
				return;
			}

			try {
				// The table stored here is the same one-record table that was just fired as the
				// attendance event.
				cardholder.setVariable("lastTransaction", Server.getCallerController(), dt);
			} catch (ContextException ex) {
				throw new EventHandlingException(ex.getMessage(), ex);
			}
		}
	};
}
