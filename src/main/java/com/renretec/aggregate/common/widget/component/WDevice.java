/*
 * Defines a device widget that holds an image, a source string, a list of labels, an integer
 * status and a status table that maps statuses to colours. Each setter stores the new value and
 * then fires a property change carrying the old and new values. The class's static initializer
 * reads the default image from the device.svg resource stored next to the class. Every constructor
 * passes through the three-argument form. getColor combines the current status with the status
 * table to pick a display colour.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.DeviceStatus;
import com.renretec.aggregate.common.widget.ImageData;
import com.renretec.aggregate.common.widget.context.WDeviceContext;

import java.awt.Color;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class WDevice extends WAbstractComponent
{
	public static final String V_SOURCE = "source";
	public static final String V_IMAGE = "image";
	public static final String V_LABELS = "labels";
	public static final String V_STATUS = "status";
	public static final String V_STATUS_TABLE = "statusTable";

	/**
	 * The static initializer reads this resource name, so reassigning it later has no effect on
	 * the image that was already loaded.
	 */
	public static String DEVICE_SVG_RESOURCE_NAME = "device.svg";

	public static int DEFAULT_HEIGHT = 70;
	public static int DEFAULT_WIDTH = 90;

	/**
	 * Every constructor overwrites this value, so this initializer never decides the final image.
	 */
	private Data image = DEFAULT_DEVICE_IMAGE_DATA;
	private String source;
	private List<DeviceLabel> labels = new LinkedList<DeviceLabel>();
	private Integer status = null;
	private List<DeviceStatus> statusTable = new LinkedList<DeviceStatus>();

	/**
	 * This initializer runs before the static block because static initializers run in textual
	 * order; placing it after the block would reset the loaded image back to null.
	 */
	public static Data DEFAULT_DEVICE_IMAGE_DATA = null;

	static
	{
		try
		{
			// If the read fails with an IOException, the error is logged and the default stays
			// null, so widgets built later start with a null image.
			DEFAULT_DEVICE_IMAGE_DATA = new ImageData(Util.readStream(WDevice.class.getResourceAsStream(DEVICE_SVG_RESOURCE_NAME)));
		}
		catch (IOException ex)
		{
			Log.WIDGETS.error("Error loading default device image", ex);
		}
	}

	public WDevice(String name)
	{
		this(name, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public WDevice(String name, int width, int height)
	{
		// The static default is read at construction time, so setDEFAULT_DEVICE_IMAGE_DATA affects
		// only devices created after it is called.
		this(name, DEFAULT_DEVICE_IMAGE_DATA, width, height);
	}

	public WDevice(String name, Data imageData, int width, int height)
	{
		super(name, "device", WDeviceContext.class, Cres.get().getString("wDevice"), "gb_component_device", "ls_widgets_device");

		image = imageData;

		setWidth(width);
		setHeight(height);
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		Object old = this.source;
		this.source = source;
		firePropertyChange(V_SOURCE, old, source);
	}

	public static Data getDEFAULT_DEVICE_IMAGE_DATA()
	{
		return DEFAULT_DEVICE_IMAGE_DATA;
	}

	public static void setDEFAULT_DEVICE_IMAGE_DATA(Data dEFAULT_DEVICE_IMAGE_DATA)
	{
		DEFAULT_DEVICE_IMAGE_DATA = dEFAULT_DEVICE_IMAGE_DATA;
	}

	public Data getImage()
	{
		return image;
	}

	public void setImage(Data image)
	{
		Data oldImage = this.image;
		this.image = image;
		firePropertyChange(V_IMAGE, oldImage, image);
	}

	public List<DeviceLabel> getLabels()
	{
		return labels;
	}

	public void setLabels(List<DeviceLabel> labels)
	{
		List<DeviceLabel> oldLabels = this.labels;
		this.labels = labels;
		firePropertyChange(V_LABELS, oldLabels, labels);
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		Object old = this.status;
		this.status = status;
		firePropertyChange(V_STATUS, old, status);
	}

	public List<DeviceStatus> getStatusTable()
	{
		return statusTable;
	}

	public void setStatusTable(List<DeviceStatus> statusTable)
	{
		Object old = this.statusTable;
		this.statusTable = statusTable;
		firePropertyChange(V_STATUS_TABLE, old, statusTable);
	}

	@Override
	public WDevice clone()
	{
		WDevice clone = (WDevice) super.clone();
		// The clone gets its own deep copy of the labels, so editing the clone's labels leaves the
		// original's untouched. Other fields keep whatever super.clone() gave them.
		clone.labels = CloneUtils.deepClone(labels);
		return clone;
	}

	/**
	 * Returns null when the status is null, when the table is empty, or when no entry matches. For
	 * example, status 2 with the table [(1, red), (2, green), (2, blue)] returns green, because
	 * the loop stops at the first match.
	 */
	public Color getColor()
	{
		Color result = null;
		Integer status = getStatus();

		if (status != null)
		{
			List<DeviceStatus> statusPresenters = getStatusTable();
			if (!statusPresenters.isEmpty())
			{
				for (DeviceStatus eachStatusPresenter : statusPresenters)
				{
					if (eachStatusPresenter.getStatus() == status)
					{
						result = eachStatusPresenter.getColor();
						break;
					}
				}
			}
		}

		return result;
	}
}
