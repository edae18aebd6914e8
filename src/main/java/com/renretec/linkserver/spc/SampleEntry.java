/*
 * A table bean holding one sample, made of a float value, its date and a string key, laid out by
 * the shared FORMAT.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

public class SampleEntry extends AggreGateBean {

	private static final String F_DATE = "date";
	private static final String F_VALUE = "value";
	private static final String F_KEY = "key";
	
	public static final TableFormat FORMAT = new TableFormat();
	
	static{
		// Each field name here matches a member below, so renaming one side alone breaks that
		// pairing.
		FORMAT.addField('F', "value", F_VALUE);
		FORMAT.addField('D', "date", F_DATE);
		FORMAT.addField('S', "key", F_KEY, null, true);
	}
	
	public SampleEntry() {
		super(FORMAT);
	}
	
	public SampleEntry(DataRecord data){
		super(data);
	}
	
	/**
	 * Calls this() first so the bean is bound to FORMAT before the three values are assigned, and
	 * any of the three may be null.
	 */
	public SampleEntry(Date date, Float value, String key){
		this();
		this.date = date;
		this.value = value;
		this.key = key;
	}

	private Date date;
	private Float value;
	private String key;
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	
	
}
