package com.renretec.linkserver.plugin.device.ip.ccm;

/**   A class for constants of regular (regex) expressions to be used in communications.<br><br>
 * Note: <ul>
 * <li>In order to use special symbols such as '[' or ':' in the constructions like "   something   :  ",
 *               write them from new line. Otherwise the expression is interpreted with errors.</li>
 * <li>In nested expressions, which contain parenthesis, it is better to put round parenthesis 
 *            at the beginning and the end of the expression.</li>
 * **/

public class CCMRegExpConstants
{
  /**
   * Used to reveal login / username prompt from device in Telnet and SSH protocols
   */
  public final static String USERNAME_PROMPT = "(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z";
  
  /**
   * Used to reveal password prompt from device in Telnet and SSH protocols
   */
  public final static String PASSWORD_PROMPT = "(?s).*\\s*([Pp]assword\\s*: )\\z";
  
  /**
   * Used to detect command prompt with non-privileged mode
   */
  public final static String COMMAND_PROMPT = "(?s).*(\\s*\\S*>)\\z";
  
  /**
   * Used to detect command prompt with privileged mode
   */
  public final static String PRIV_COMMAND_PROMPT = "(?s).*\\s*(\\S*#)\\z";

  /**
   * Used to detect command prompt, not matter what device is it.
   */
  public final static String SIMPLE_PROMPT = "(?s)[\\r\\n]*(\\S*[#>])\\z";
  
  /**
   * Used to detect confitg submode prompt: 
   */
  public final static String CONFIGURE_PROMPT = "(?s).*\\s*(\\S*\\(\\S*\\)#)\\z";

  /**
   * Used to reveal commant execution errors
   */
  public final static String UNKNOWN_COMMAND = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z";
  
  /**
   * Used to reveal Authentication failure
   */
  public final static String USER_PROMPT_OR_AUTH_FAILED = "(?s)((.*\\s*([Uu]sername: ))|(.*%.*[Aa]uthentication failed.*(\\s*\\S*[>#])))\\z";
  
  /**
   * Used to reveal Access denied failure
   */
  public final static String PASS_PROMPT_OR_ACCESS_DENIED = "(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"; 
  
  /**
   * Used to reveal end of configuration filed during reading.
   */
  public final static String END_OF_CONFIG = "((end)*[\\r\\n]*)(\\S*#)\\z";
  
  /**
   * Used to remove  special symbols from configuration string 
   */
  public final static String SHOW_CONFIG_FILTER = "(Building)|(Current)|(Using)|(show)"; // can remove irrelevant lines until the line with the special symbol
  
  /**
   * Used to remove  special symbols from configuration string 
   */
  public final static String COMMAND_FILTER = "(\\s*!)|(\\s*end)"; // cuts special symbols tail form some lines

  /**
   * Used while setup
   */
  public final static String ADDRESS_CHECK_REQUEST = "(?s).*(Address).*(\\[\\S*\\]\\?\\s)\\z";   
  
  /**
   * Used while setup
   */
  public final static String DESTINATION_CHECK_REQUEST = "(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z";
   
  /**
   * Used to detect command execution errors
   */
  public final static String ERROR_LINE_REGEX = "(?s)(%Error).*\\(.*\\)\\z";
  /**
   * Used to detect command prompt 
   */
  public final static String DLINK_COMMAND_PROMPT = "(?s).*(\\s*\\S*DFL-800:/>)\\z";
  /**
   * Used to detect successful command execution
   */
  public final static String DLINK_ACTIVATION_SUCCESS = "(?s).*(Configuration done).*(System running).*(\\s*\\S*DFL-800:/>)\\z";
  
  /**
   * Used privileged TELNET command prompt of Alcatel device 
   */
  public final static String ALCATEL_PRIV_COMMAND_PROMPT = "(?s).*(\\-\\>).*\\z";  

  
  /**
   * Doubles every backslash and then wraps the text in double quotes, so a\b becomes "a\\b".
   * Embedded double quotes are not escaped.
   */
  public static String toExpressionString(String string)
  {
    string = string.replaceAll("\\\\", "\\\\\\\\");
    string="\""+string+"\"";
    return string;
  }
}
