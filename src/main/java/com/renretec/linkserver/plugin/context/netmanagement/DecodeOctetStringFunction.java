/*
 * Registers a server function that turns a hex-encoded SNMP octet string and an integer encoding
 * code into decoded text. install loads a shared static table that maps codes to comma-separated
 * charset names, then registers a definition whose implementation builds a new instance for each
 * call from the input table and runs execute. execute parses the hex into bytes, looks up the
 * candidate charset names for the code, takes the first one the JVM supports and decodes the bytes
 * with it. An exception during a call is logged as a warning and the call returns null.
 * readCharsets has to run before any call, because execute reads the static table.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.BaseServerContext;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
 * <p/>
 * This function tries to decode OCTET STRING type form SNMP
 * OctetString is usually used to return textual or other data
 * But in some tables data may be encoded using same type
 * <p/>
 * To decode such values user should specify matching encoding
 * <p/>
 */
public class DecodeOctetStringFunction {

  // Function name
  private static final String F_NAME = "decodeOctetString";

  // Formats
  public static final String FIF_OCTET_STRING = "octetString";
  public static final String FIF_ENCODING = "encoding";
  /**
   * Input is exactly one record: the hex text, plus an integer code that is the key into the
   * charset table.
   */
  public static final TableFormat FIFT = new TableFormat(1, 1) {
    {
      addField(FieldFormat.create("<" + FIF_OCTET_STRING + "><S>"));
      addField(FieldFormat.create("<" + FIF_ENCODING + "><I>"));
    }
  };
  public static final String FOF_STRING = "string";
  /**
   * Output is exactly one record holding the decoded text.
   */
  public static final TableFormat FOFT = new TableFormat(1, 1) {
    {
      addField(FieldFormat.create("<" + FOF_STRING + "><S>"));
    }
  };

  private static final String CHARSETS_FILENAME = "charsets.txt";
  /**
   * Shared by all calls and filled by readCharsets, which install runs before the function is
   * registered.
   */
  private static Properties charsets;

  private String hexString;
  private String code;

  /**
   * Install decodeOctetString function
   *
   * @param netmanagementContext context
   */
  public static void install(BaseServerContext netmanagementContext) {
    // Loaded before the definition is added, so no call can reach execute before the table exists.
    readCharsets();

    FunctionDefinition fd = new FunctionDefinition(F_NAME, FIFT, FOFT, F_NAME);
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
        RequestController request, DataTable parameters) throws ContextException {
        try {
          // Each call gets its own instance with its own parameters, so concurrent calls share
          // only the static charset table.
          return new DecodeOctetStringFunction(parameters).execute();
        } catch (Exception ex) {
          // The exception message goes into the localized warning, and the caller gets null
          // instead of a result table.
          Logger.getLogger("ag.netmanagement").warn(MessageFormat.format(com.renretec.linkserver.plugin.device.snmp.Lres.get().getString("decodeOctetStringFunctionError"), ex.getMessage()));
          return null;
        }
      }
    });

    netmanagementContext.addFunctionDefinition(fd);
  }

  /**
   * Read charsets
   */
  protected static void readCharsets() {
    try {
      charsets = new Properties() {
        {
          // The name is relative, so it resolves inside this class's package, because the
          // anonymous subclass lives there too.
          InputStream resourceAsStream = getClass().getResourceAsStream(CHARSETS_FILENAME);
          load(resourceAsStream);
        }
      };
    } catch (Exception ex) {
      Logger.getLogger("ag.netmanagement").error("Unable to read charsets from " + CHARSETS_FILENAME);
    }
  }

  /**
   * Instantiate function
   *
   * @param parameters parameters
   */
  public DecodeOctetStringFunction(DataTable parameters) {
    hexString = parameters.rec().getString(FIF_OCTET_STRING);
    // The code becomes its decimal text because property keys are strings; code 3 looks up key
    // "3".
    code = parameters.rec().getInt(FIF_ENCODING).toString();
  }

  /**
   * Execute function
   *
   * @return execution result
   */
  protected DataTable execute() {
    DataTable result = new DataTable(FOFT);

    OctetString os;
    try {
      // SNMP4J's single-argument form expects bytes separated by colons, so "0a:ff" gives two
      // bytes, 0x0a and 0xff.
      os = OctetString.fromHexString(hexString);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Unable to parse HEX string: " + hexString);
    }

    String charsetNamesString = charsets.getProperty(code);
    // A value such as "Shift_JIS,SJIS" gives two candidates, tried in that order; split does not
    // trim, so any spaces around commas become part of a name.
    List<String> charsetNames = Arrays.asList(charsetNamesString.split(","));
    Charset c = findCharset(charsetNames);

    // The exception reaches the wrapper in install, which logs it and returns null.
    if (c == null) throw new UnsupportedCharsetException("Code: " + code);

    // String(byte[], Charset) replaces malformed or unmappable input with the charset's
    // replacement string rather than failing.
    String string = new String(os.toByteArray(), c);
    result.addRecord(new Object[]{string});

    return result;
  }

  /**
   * Get first supported encoding
   *
   * @param charsetNames list of encodings
   * @return the first supported charset or null
   */
  protected Charset findCharset(List<String> charsetNames) {
    // Names are tried in list order and the first success returns at once, so earlier entries in
    // the property value take priority.
    for (String charset : charsetNames) {
      try {
        return Charset.forName(charset);
      } catch (UnsupportedCharsetException ex) {
        // ignore
      } catch (IllegalCharsetNameException ex) {
        // ignore
      }
    }

    // Reached only when every listed name is either unknown to this JVM or not a legal charset
    // name.
    return null;
  }
}
