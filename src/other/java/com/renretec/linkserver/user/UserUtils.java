/*
 * Defines the single-record table format that describes a user account and supplies the rules used
 * to validate and provision accounts. FORMAT is built once in the static initializer, and its
 * length validators reuse the same constants that checkUsername and checkPassword test directly.
 * Both check methods return a localized message on failure and null on success.
 * getDefaultPermissions reads two configuration variables, merges them with fixed entries for the
 * user into one Permissions collection, and converts the result into a table with the
 * UserContext.VFT_PERMISSIONS format.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Countries;
import com.renretec.aggregate.common.data.Locales;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.security.DefaultPermission;

public class UserUtils {

  /**
   * Username length bounds, shared by the name field's validator in FORMAT and by checkUsername,
   * so changing them changes both checks.
   */
  public static final int MIN_USERNAME_LEN = 2;
  public static final int MAX_USERNAME_LEN = 32;
  
  public static final int MIN_PASSWORD_LEN = 4;
  public static final int MAX_PASSWORD_LEN = 32;
  
  /**
   * Account format shared by every user; UsersContext clones it and widens the record limits on
   * the clone for its list output.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  /**
   * String.matches requires the whole string to match, so any character outside letters, digits
   * and underscore rejects the name; the empty match allowed by * never passes because the length
   * check runs first.
   */
  public static final String PATTERN_USERNAME = "\\w*";
  public static final String PATTERN_PASSWORD = "\\p{Graph}*"; // From Pattern doc: A visible character: [\p{Alnum}\p{Punct}]
  
  public static final String PATTERN_EMAIL = "\\A([_a-z0-9\\.\\-]+@[_a-z0-9\\-]+\\.[_a-z0-9\\.]+)\\Z";

  static {
    // Each field spec is assembled from strings; the V=<L=...> part becomes <L=2 32> here, taken
    // from the constants above, and the display names come from the resource bundles.
    FORMAT.addField(FieldFormat.create("<name><S><F=RC><V=<L=" + MIN_USERNAME_LEN + " " + MAX_USERNAME_LEN + ">><D=" + Cres.get().getString("username") + ">"));
    FORMAT.addField(FieldFormat.create("<firstname><S><F=NC><D=" + Lsres.get().getString("userFirstName") + ">"));
    FORMAT.addField(FieldFormat.create("<lastname><S><F=NC><D=" + Lsres.get().getString("userLastName") + ">"));
    FORMAT.addField(FieldFormat.create("<password><S><F=C><V=<L=" + (MIN_PASSWORD_LEN) + " " + MAX_PASSWORD_LEN + ">>" + 
               "<D=" + Cres.get().getString("password") + "><E=" + "password" + ">"));
    
    // Country is the only integer-typed field here, and its allowed values come from Countries.
    FieldFormat ff = FieldFormat.create("<country><I><D=" + Cres.get().getString("country") + ">");
    ff.setSelectionValues(Countries.getSelectionValues());
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<region><S><F=N><D=" + Lsres.get().getString("userRegion") + ">"));
    FORMAT.addField(FieldFormat.create("<zip><S><F=N><D=" + Lsres.get().getString("userZipCode") + ">"));
    FORMAT.addField(FieldFormat.create("<city><S><F=N><D=" + Cres.get().getString("city") + ">"));
    FORMAT.addField(FieldFormat.create("<address1><S><F=N><D=" + Lsres.get().getString("userAddress1") + ">"));
    FORMAT.addField(FieldFormat.create("<address2><S><F=N><D=" + Lsres.get().getString("userAddress2") + ">"));
    FORMAT.addField(FieldFormat.create("<comments><S><F=N><D=" + Lsres.get().getString("userComments") + ">"));
    
    FORMAT.addField(FieldFormat.create("<company><S><F=N><D=" + Lsres.get().getString("userCompany") + ">"));
    FORMAT.addField(FieldFormat.create("<department><S><F=N><D=" + Lsres.get().getString("userDepartment") + ">"));
    // The email validator embeds its own regex together with the localized not-valid message in
    // the spec string.
    FORMAT.addField(FieldFormat.create("<email><S><F=NC><D=" + Lsres.get().getString("userEmail") + ">"
        + "<V=<R=^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)^^" + Lsres.get().getString("userEmailNotValid") + ">>"));
    FORMAT.addField(FieldFormat.create("<phone><S><F=NC><D=" + Lsres.get().getString("userPhone") + ">"));
    FORMAT.addField(FieldFormat.create("<fax><S><F=NC><D=" + Lsres.get().getString("userFax") + ">"));
    
    // Time zone and locale fields take their allowed values from TimeZones and Locales, attached
    // after creation.
    ff = FieldFormat.create("<timezone><S><F=N><D=" + Cres.get().getString("timezone") + ">");
    ff.setSelectionValues(TimeZones.getSelectionValues(true));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<locale><S><A=en><D=" + Lsres.get().getString("userPreferredLanguage") + ">");
    ff.setSelectionValues(Locales.getSelectionValues());
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<datepattern><S><D=" + Lsres.get().getString("userDatePattern") + ">"));
    FORMAT.addField(FieldFormat.create("<timepattern><S><D=" + Lsres.get().getString("userTimePattern") + ">"));
  }

  /**
   * Checks run in order (too short, too long, invalid characters) and the first failure's message
   * is returned. For example, "a" fails on length, while "john.doe" (8 characters) fails only on
   * the pattern because '.' is not a word character. A null argument throws NullPointerException.
   */
  public static String checkUsername(String username) {
    if (username.length() < MIN_USERNAME_LEN) 
      return Lsres.get().getString("userUsernameTooShort");
    
    if (username.length() > MAX_USERNAME_LEN) 
      return Lsres.get().getString("userUsernameTooLong");
    
    if (!username.matches(PATTERN_USERNAME)) {
      return Lsres.get().getString("userUsernameContainsInvalidChars");
    }
    
    return null;
  }
  
  /**
   * Only the length is checked here: "abc" (3) is too short and a 33-character password is too
   * long.
   */
  public static String checkPassword(String password) {
    if (password.length() < MIN_PASSWORD_LEN) 
      return Lsres.get().getString("userPasswordTooShort");
    
    if (password.length() > MAX_PASSWORD_LEN) 
      return Lsres.get().getString("userPasswordTooLong");
    
    return null;
  }
  
  /**
   * Reads additionalPermissions and defaultPermissions variables from server
   * configuration and creates default permissions for user
   * @return permissions table
   */
  public static DataTable getDefaultPermissions(String username, String level) throws ContextException {
    // Both configuration variables are read through the config context with LinkServer's caller
    // controller.
    Context configContext = LinkServer.getContextManager().get("config", LinkServer.getCallerController());
    DataTable additional = configContext.getVariable("additionalPermissions", LinkServer.getCallerController());
    
    final Permissions perms = new Permissions();
    
    // Each additional record must have a valid type and, once every % in its mask is replaced by
    // the username, a valid mask. For example, "users.%.*" for "bob" becomes "users.bob.*". The
    // first invalid record throws, so no table is returned.
    for (DataRecord rec : additional) {
      String type = rec.getString("type");
      
      if (!LinkServer.getPermissionChecker().isValid(type))
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);
      
      String mask = rec.getString("mask");
      mask = mask.replace("%", username);
      
      if (!ContextUtils.isValidContextMask(mask))
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);
      
      Permission perm = new Permission(mask, type);
      perms.add(perm);
    }
    
    DataTable def = configContext.getVariable("defaultPermissions", LinkServer.getCallerController());
    // Default entries get the user's level when enabled and an empty type when disabled; % in the
    // pattern is replaced by the username in the same way.
    for (DataRecord rec : def) {
      DefaultPermission permission = new DefaultPermission(rec);
      
      String path = permission.getPattern().replace("%", username);
      perms.add(new Permission(path, permission.isEnabled() ? level : ""));
    }
     
    // Setting permission for all user's objects
    perms.add(new Permission(ContextUtils.userContextName(username), level));
    
    // Permission preventing users from seeing other users in list
    perms.add(new Permission(ContextUtils.createName(new String[] { "users", "*" }), ""));
    
    // Catch-all permission, added last
    perms.add(new Permission("*", level));
    
    // Records are written in the iteration order of perms, each holding the context mask and the
    // type.
    DataTable res = new DataTable(UserContext.VFT_PERMISSIONS);
    for (Permission p : perms)
      res.addRecord().addString(p.getContext()).addString(p.getType());
    
    return res;
  }
}
