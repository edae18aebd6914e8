/*
 * Holds the string names of a virtual device's variables, functions, events and their table
 * fields, grouped by prefix: V_ for variables, F_ for functions, E_ for events, VF_ for variable
 * fields, FIF_ and FOF_ for function input and output fields, and EF_ for event fields.
 */
package com.renretec.linkserver.util;

public class VirtualDeviceConstants
{
	// Variables
	public static final String V_PERFORMANCE_TESTING = "performanceTesting";
	/**
	 * Values such as "string", "int" and "date" recur as variable names and as field names in the
	 * groups below. Choose a constant by its prefix, because equal values in different groups name
	 * different things.
	 */
	public static final String V_TABLE = "table";
	public static final String V_DATE = "date";
	public static final String V_FLOAT = "float";
	public static final String V_BOOLEAN = "boolean";
	public static final String V_INT = "int";
	public static final String V_STRING = "string";
	public static final String V_NULLABLE = "nullable";
	public static final String V_ESELVALS = "eselvals";
	public static final String V_SELVALS = "selvals";
	public static final String V_READONLY = "readonly";
	public static final String V_NORMAL = "normal";
	public static final String V_RANDOM = "random";
	public static final String V_SINE = "sine";
	public static final String V_SQUARE = "square";
	public static final String V_TRIANGLE = "triangle";
	public static final String V_SAWTOOTH = "sawtooth";
	public static final String V_RANDOM_SETTINGS = "randomSettings";
	public static final String V_ERROR_GENERATOR = "errorGenerator";
	public static final String V_SHOULD_GENERATE_ERROR = "shouldGenerateError";
	public static final String V_POSITION = "position";
	public static final String V_TRACK = "track";
	public static final String V_PERFORMANCE = "performance";
	
	// Functions
	public static final String F_GENERATE_EVENT = "generateEvent";
	/**
	 * The inputs and outputs of these two functions are named in the FIF_ and FOF_ groups below,
	 * under the same function name.
	 */
	public static final String F_CALCULATE = "calculate";
	
	// Events
	public static final String E_EVENT1 = "event1";
	/**
	 * The EF_ field constants below name no particular event, only EVENT.
	 */
	public static final String E_EVENT2 = "event2";
	
	// Variable fields
	public static final String VF_PERFORMANCE_TESTING_COUNT = "count";
	/**
	 * A VF_ name pairs a variable with a field, so this is the period field of performanceTesting.
	 * Constants with the same value, such as VF_READONLY_STRING and VF_NORMAL_STRING, are still
	 * distinct fields because each belongs to its own variable.
	 */
	public static final String VF_PERFORMANCE_TESTING_PERIOD = "period";
	public static final String VF_RANDOM_SETTINGS_AMPLITUDE = "amplitude";
	public static final String VF_SHOULD_GENERATE_ERROR_ON_WRITE = "onWrite";
	public static final String VF_SHOULD_GENERATE_ERROR_ON_READ = "onRead";
	public static final String VF_TRACK_TRACK = "track";
	public static final String VF_NULLABLE_NULLABLE = "nullable";
	public static final String VF_STRING_STRING = "string";
	public static final String VF_INT_INT = "int";
	public static final String VF_BOOLEAN_BOOLEAN = "boolean";
	public static final String VF_FLOAT_FLOAT = "float";
	public static final String VF_DATE_DATE = "date";
	public static final String VF_READONLY_STRING = "string";
	public static final String VF_NORMAL_STRING = "string";
	public static final String VF_TABLE_INT = "int";
	public static final String VF_TABLE_STRING = "string";
	public static final String VF_TABLE_DATE = "date";
	public static final String VF_ERROR_GENERATOR_VALUE = "value";
	public static final String VF_RANDOM_VALUE = "value";
	public static final String VF_ESELVALS_VALUE = "value";
	public static final String VF_SELVALS_VALUE = "value";
	public static final String VF_PERFORMANCE_VALUE = "value";
	public static final String VF_PERFORMANCE_TIMESTAMP = "timestamp";
	public static final String VF_PERFORMANCE_QUALITY = "quality";
	
	// Function input fields
	public static final String FIF_GENERATE_EVENT_TYPE = "type";
	/**
	 * The string, int and date inputs of generateEvent have the same values as the EF_ event
	 * fields.
	 */
	public static final String FIF_GENERATE_EVENT_LEVEL = "level";
	public static final String FIF_GENERATE_EVENT_STRING = "string";
	public static final String FIF_GENERATE_EVENT_INT = "int";
	public static final String FIF_GENERATE_EVENT_DATE = "date";
	public static final String FIF_CALCULATE_LEFT_OPERAND = "leftOperand";
	public static final String FIF_CALCULATE_RIGHT_OPERAND = "rightOperand";
	public static final String FIF_CALCULATE_OPERATION = "operation";
	
	// Function output fields
	public static final String FOF_CALCULATE_RESULT = "result";
	
	// Event fields
	public static final String EF_EVENT_STRING = "string";
	public static final String EF_EVENT_INT = "int";
	public static final String EF_EVENT_DATE = "date";
}
