/*
 * Defines the user record table format and checks usernames and passwords against length,
 * character patterns and configured password rules. Each check returns a localized message on
 * failure or null on success. It also builds a new user's permission set from the "config"
 * context's "additionalPermissions" and "defaultPermissions" tables. Patterns containing '%'
 * become per-user and admin entries, and the rest become global entries. When the caller has
 * permission checking on, each group is capped at the caller's own levels, then restrictions and
 * fixed entries are added. Permissions convert to and from the UserContext.VFT_PERMISSIONS table.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Countries;
import com.renretec.aggregate.common.data.Locales;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.DefaultPermission;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserUtils {
	/**
	 * Username length bounds shared by checkUsername and the length validator of the name field in
	 * FORMAT.
	 */
	public static final int MIN_USERNAME_LEN = 2;
	public static final int MAX_USERNAME_LEN = 32;
	/**
	 * Fixed upper bound for passwords, always applied; the lower bound comes from the password
	 * settings record instead.
	 */
	public static final int MAX_PASSWORD_LEN = 32;

	/**
	 * Shared static format that the static block fills with every user field, so it is complete
	 * before any method of this class runs.
	 */
	public static final TableFormat FORMAT = new TableFormat(1, 1);

	/**
	 * \w accepts letters, digits and underscore; the star also allows an empty string, but
	 * checkUsername rejects lengths under 2 before this pattern is tried.
	 */
	public static final String PATTERN_USERNAME = "\\w*";
	/**
	 * \p{Graph} covers visible non-space ASCII characters, so spaces and control characters fail
	 * the whole-string match.
	 */
	public static final String PATTERN_PASSWORD = "\\p{Graph}*";
	/**
	 * Only lower-case letters are accepted here; the email field in FORMAT validates with its own,
	 * case-insensitive expression instead.
	 */
	public static final String PATTERN_EMAIL =
			"\\A([_a-z0-9\\.\\-]+@[_a-z0-9\\-]+\\.[_a-z0-9\\.]+)\\Z";

	static {
		// The constants are concatenated into the validator, so the text reads "<L=2 32>" and the
		// form enforces the same bounds as checkUsername.
		FORMAT.addField(FieldFormat.create("<name><S><F=RC><V=<L=" + MIN_USERNAME_LEN + ' ' + MAX_USERNAME_LEN + ">><D=" + Cres.get().getString("username") + "><H=" + Lsres.get().getString("userHelpUsername") + ">"));
		FORMAT.addField(FieldFormat.create("<firstname><S><F=NC><D=" + Lsres.get().getString("userFirstName") + "><H=" + Lsres.get().getString("userHelpFirstName") + ">"));
		FORMAT.addField(FieldFormat.create("<lastname><S><F=NC><D=" + Lsres.get().getString("userLastName") + "><H=" + Lsres.get().getString("userHelpLastName") + ">"));
		FORMAT.addField(FieldFormat.create("<password><S><F=C><D=" + Cres.get().getString("password") + "><E=" + "password" + "><H=" + Lsres.get().getString("userHelpPassword") + ">"));
		FORMAT.addField(FieldFormat.create("<passwordExpirationDate><D><F=HN><D=" + Lsres.get().getString("userPasswordExpirationDate") + ">"));
		// Boolean field with no description or help text, kept alongside passwordExpirationDate.
		FORMAT.addField(FieldFormat.create("<passwordUpdated><B><F=H><A=1>"));
		
		// Integer field whose choices come from Countries; its group label places it with region,
		// zip, city and address lines.
		FieldFormat ff = FieldFormat.create("<country><I><D=" + Cres.get().getString("country") + "><H=" + Lsres.get().getString("userHelpCountry") + "><G=" + Cres.get().getString("address") + ">");
		ff.setSelectionValues(Countries.getSelectionValues());
		FORMAT.addField(ff);
		
		FORMAT.addField(FieldFormat.create("<region><S><F=N><D=" + Lsres.get().getString("userRegion") + "><H=" + Lsres.get().getString("userHelpRegion") + "><G=" + Cres.get().getString("address") + ">"));
		FORMAT.addField(FieldFormat.create("<zip><S><F=N><D=" + Lsres.get().getString("userZipCode") + "><H=" + Lsres.get().getString("userHelpZipCode") + "><G=" + Cres.get().getString("address") + ">"));
		FORMAT.addField(FieldFormat.create("<city><S><F=N><D=" + Cres.get().getString("city") + "><H=" + Lsres.get().getString("userHelpCity") + "><G=" + Cres.get().getString("address") + ">"));
		FORMAT.addField(FieldFormat.create("<address1><S><F=N><D=" + Lsres.get().getString("userAddress1") + "><H=" + Lsres.get().getString("userHelpAddress1") + "><G=" + Cres.get().getString("address") + ">"));
		FORMAT.addField(FieldFormat.create("<address2><S><F=N><D=" + Lsres.get().getString("userAddress2") + "><H=" + Lsres.get().getString("userHelpAddress2") + "><G=" + Cres.get().getString("address") + ">"));
		FORMAT.addField(FieldFormat.create("<comments><S><F=N><D=" + Lsres.get().getString("userComments") + "><H=" + Lsres.get().getString("userHelpComments") + ">"));
		FORMAT.addField(FieldFormat.create("<company><S><F=N><D=" + Lsres.get().getString("userCompany") + "><H=" + Lsres.get().getString("userHelpCompany") + ">"));
		FORMAT.addField(FieldFormat.create("<department><S><F=N><D=" + Lsres.get().getString("userDepartment") + "><H=" + Lsres.get().getString("userHelpDepartment") + ">"));

		// The localized "not valid" text is appended after the pattern and the "^^" marker, so a
		// mismatching address shows that message.
		FORMAT.addField(FieldFormat.create("<email><S><F=NC><D=" + Lsres.get().getString("userEmail") + "><V=<R=" + "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)" + "^^" + Lsres.get().getString("userEmailNotValid") + ">><H=" + Lsres.get().getString("userHelpEmail") + "><G=" + Lsres.get().getString("userHelpContactInfo") + ">"));
		FORMAT.addField(FieldFormat.create("<phone><S><F=NC><D=" + Lsres.get().getString("userPhone") + "><H=" + Lsres.get().getString("userHelpPhone") + "><G=" + Lsres.get().getString("userHelpContactInfo") + ">"));
		FORMAT.addField(FieldFormat.create("<fax><S><F=NC><D=" + Lsres.get().getString("userFax") + "><H=" + Lsres.get().getString("userHelpFax") + "><G=" + Lsres.get().getString("userHelpContactInfo") + ">"));

		ff = FieldFormat.create("<timezone><S><F=N><D=" + Cres.get().getString("timezone") + "><H=" + Lsres.get().getString("userHelpTimeZone") + ">");
		ff.setSelectionValues(TimeZones.getSelectionValues(true));
		FORMAT.addField(ff);
		
		ff = FieldFormat.create("<locale><S><A=en><D=" + Lsres.get().getString("userPreferredLanguage") + "><H=" + Lsres.get().getString("userHelpPreferredLanguage") + ">");
		ff.setSelectionValues(Locales.getSelectionValues());
		FORMAT.addField(ff);
		
		// The length range runs from 1 to Integer.MAX_VALUE, so in practice only an empty pattern
		// is rejected.
		FORMAT.addField(FieldFormat.create("<datepattern><S><A=dd.MM.yyyy><D=" + Lsres.get().getString("userDatePattern") + "><H=" + Lsres.get().getString("userHelpDatePattern") + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));
		FORMAT.addField(FieldFormat.create("<timepattern><S><A=HH:mm:ss><D=" + Lsres.get().getString("userTimePattern") + "><H=" + Lsres.get().getString("userHelpTimePattern") + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));

		// Only two choices exist, 1 for Sunday and 2 for Monday, and the default is 2.
		ff = FieldFormat.create("<weekStart><I><A=2><D=" + Lsres.get().getString("userWeekStartDay") + "><H=" + Lsres.get().getString("userHelpWeekStartDay") + ">");
		ff.addSelectionValue(1, Cres.get().getString("daySunday"));
		ff.addSelectionValue(2, Cres.get().getString("dayMonday"));
		FORMAT.addField(ff);

		// The captcha field has a description but is hidden from normal display.
		ff = FieldFormat.create("<captcha><S>");
		ff.setDescription(Lsres.get().getString("userCaptcha"));
		ff.setHidden(true);
		FORMAT.addField(ff);
		
	}

	/**
	 * Checks run in order and the first failure wins, so "a-" reports too short rather than
	 * invalid characters. "ab-c" passes the length checks but fails the pattern because of '-'. A
	 * null username throws NullPointerException at length().
	 */
	public static String checkUsername(String username) {
		if (username.length() < MIN_USERNAME_LEN) {
			return Lsres.get().getString("userUsernameTooShort");
		} else if (username.length() > MAX_USERNAME_LEN) {
			return Lsres.get().getString("userUsernameTooLong");
		} else if (!username.matches(PATTERN_USERNAME)) {
			return Lsres.get().getString("userUsernameContainsInvalidChars");
		} else {
			return null;
		}
	}

	/**
	 * Passing a null caller means the early exit below never applies, so every rule is always
	 * checked.
	 */
	public static String checkPassword(DataRecord passwordSettings, String username, String password) throws ContextException {
		return checkPassword(null, passwordSettings, username, password);
	}

	/**
	 * Collects every violation rather than stopping at the first. A caller with permission
	 * checking disabled skips all checks. The settings values are unboxed, so a null
	 * passwordMinLength or flag throws NullPointerException.
	 */
	public static String checkPassword(CallerController caller, DataRecord passwordSettings, String username, String password) throws ContextException {
		if (caller != null && !caller.isPermissionCheckingEnabled()) {
			return null;
		}
		
		StringBuilder result = new StringBuilder();
		// The comparison is case-sensitive, so "Bob" as the password for "bob" does not trigger
		// this line.
		if (username.equals(password)) {
			addLineToMessage(result, Lsres.get().getString("userPasswordMathesUsername"));
		}

		Integer minLength = passwordSettings.getInt("passwordMinLength");
		if (password.length() < minLength) {
			addLineToMessage(result, Lsres.get().getString("userPasswordTooShort"));
		}
		if (password.length() > MAX_PASSWORD_LEN) {
			addLineToMessage(result, Lsres.get().getString("userPasswordTooLong"));
		}
		Boolean requireCapitalLetters = passwordSettings.getBoolean("requireCapitalLetters");
		// matches() needs the whole string to match, so the surrounding .* turns this into
		// "contains at least one upper-case letter".
		if (requireCapitalLetters && !password.matches(".*\\p{Upper}+.*")) {
			addLineToMessage(result, Lsres.get().getString("userPasswordCapitalLetters"));
		}
		Boolean requireNumbers = passwordSettings.getBoolean("requireNumbers");
		if (requireNumbers && !password.matches(".*\\p{Digit}+.*")) {
			addLineToMessage(result, Lsres.get().getString("userPasswordNumbers"));
		}
		// The settings field is read under the name "requireSpecialCharecters", as spelled here.
		Boolean requireSpecialChars = passwordSettings.getBoolean("requireSpecialCharecters");
		if (requireSpecialChars && !password.matches(".*\\p{Punct}+.*")) {
			addLineToMessage(result, Lsres.get().getString("userPasswordPunctuation"));
		}

		// The header line is inserted only when a rule failed. For example, username "bob",
		// password "bob", minimum 6 and numbers required gives the header plus three lines:
		// matches username, too short, and needs numbers.
		return result.length() == 0 ? null : result.insert(0, Lsres.get().getString("userPasswordRequirements") + '\n').toString();
	}

	/**
	 * Adds a newline only between lines, so the message never starts with a newline.
	 */
	private static void addLineToMessage(StringBuilder message, String line) {
		if (message.length() > 0) {
			message.append('\n');
		}
		message.append(line);
	}

	/**
	 * Digests the bytes of password in the platform default charset and returns the 16-byte digest
	 * decoded as a UTF-8 string.
	 */
	public static String generatePasswordMD5Hash(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());
		byte byteData[] = md.digest();
		return new String(byteData, "UTF-8");
	}

	/**
	 * Returns null when getDefaultPermissions does, which happens when no "config" context exists.
	 */
	public static DataTable getDefaultPermissionsTable(ContextManager cm, CallerController caller, String username, String ownResourcesLevel, String adminResourcesLevel,
			String globalResourcesLevel) throws ContextException {
		Permissions permissions = getDefaultPermissions(cm, caller, username, ownResourcesLevel, adminResourcesLevel, globalResourcesLevel);
		return permissions != null ? buildTableFromPermissions(permissions) : null;
	}

	/**
	 * Order of steps: additional permissions first, then user, admin and global defaults, each
	 * capped to the caller. Restrictions come next, then the fixed entries. The level arguments
	 * are permission level names.
	 */
	public static Permissions getDefaultPermissions(ContextManager cm, CallerController caller, String username, String ownResourcesLevel, String adminResourcesLevel,
			String globalResourcesLevel) throws ContextException {

		// The lookup uses the manager's own caller controller rather than caller, so reading
		// config does not depend on the creating user's rights.
		Context configContext = cm.get("config", cm.getCallerController());

		if (configContext == null) {
			return null;
		}
		
		Permissions perms = new Permissions();

		Permissions additionalPermissions = getAdditionalPermissions(username, configContext);
		additionalPermissions = checkAndLowerPermissionsIfNecessary(caller, additionalPermissions, cm);
		perms.addAll(additionalPermissions);

		Permissions userDefaultPermissions = getUserDefaultPermissions(cm, username, ownResourcesLevel, configContext);
		// User defaults use a separate capping step that compares against the caller's rights on
		// the caller's own resources.
		userDefaultPermissions = checkAndLowerUserPermissionsIfNecessary(caller, userDefaultPermissions, cm);
		perms.addAll(userDefaultPermissions);

		Permissions adminDefaultPermissions = getAdminDefaultPermissions(cm, adminResourcesLevel, configContext);
		adminDefaultPermissions = checkAndLowerPermissionsIfNecessary(caller, adminDefaultPermissions, cm);
		perms.addAll(adminDefaultPermissions);

		Permissions globalDefaultPermissions = getGlobalDefaultPermissions(globalResourcesLevel, configContext);
		globalDefaultPermissions = checkAndLowerPermissionsIfNecessary(caller, globalDefaultPermissions, cm);
		perms.addAll(globalDefaultPermissions);
		
		// The caller's restrictions are computed over the assembled set and placed ahead of it.
		perms = addRestrictionsToPermissionsIfNecessary(caller, perms, cm);

		// Fixed entries close the list: the new user's own context at ownResourcesLevel, all user
		// contexts at an empty level, and "*" at ownResourcesLevel.
		perms.add(new Permission(ContextUtils.userContextPath(username), ownResourcesLevel));
		perms.add(new Permission(ContextUtils.createName("users", "*"), ""));
		perms.add(new Permission("*", ownResourcesLevel));

		return perms;
	}

	/**
	 * Global entries come from rows without '%'. An enabled row gets globalResourcesLevel and a
	 * disabled row gets the empty level.
	 */
	private static Permissions getGlobalDefaultPermissions(String globalResourcesLevel, Context configContext) throws ContextException {
		DataTable def = configContext.getVariable("defaultPermissions", Server.getCallerController());

		Permissions perms = new Permissions();

		for (DataRecord rec : def) {
			DefaultPermission permission = new DefaultPermission(rec);
			// Patterns with '%' refer to a user's own resources and are handled separately
			if (permission.getPattern().contains("%")) {
				continue;
			}

			String path = permission.getPattern();

			perms.add(new Permission(path, permission.isEnabled() ? globalResourcesLevel : ""));
		}
		return perms;
	}

	/**
	 * Rows with '%' are given to the "admin" user, so pattern "x.%.y" becomes "x.admin.y". A
	 * groups entry is added when getGroupsPermissionsIfAvailable finds one.
	 */
	private static Permissions getAdminDefaultPermissions(ContextManager cm, String adminResourcesLevel, Context configContext) throws ContextException {
		DataTable def = configContext.getVariable("defaultPermissions", Server.getCallerController());

		Permissions perms = new Permissions();

		for (DataRecord rec : def) {

			DefaultPermission permission = new DefaultPermission(rec);
			if (!permission.getPattern().contains("%")) {
				continue;
			}

			String path = permission.getPattern().replace("%", "admin");

			perms.add(new Permission(path, permission.isEnabled() ? adminResourcesLevel : ""));

			Permission groupPermission = getGroupsPermissionsIfAvailable(cm, "admin", path, permission, adminResourcesLevel);
			if (groupPermission != null) {
				perms.add(groupPermission);
			}
		}
		return perms;
	}

	/**
	 * Same rows as getAdminDefaultPermissions, with '%' replaced by username, so "x.%.y" becomes
	 * "x.bob.y" for user "bob". The list order follows the table rows, which
	 * checkAndLowerUserPermissionsIfNecessary relies on.
	 */
	private static Permissions getUserDefaultPermissions(ContextManager cm, String username, String ownResourcesLevel, Context configContext) throws ContextException {
		DataTable def = configContext.getVariable("defaultPermissions", Server.getCallerController());

		Permissions perms = new Permissions();

		for (DataRecord rec : def) {

			DefaultPermission permission = new DefaultPermission(rec);
			if (!permission.getPattern().contains("%")) {
				continue;
			}
			String path = permission.getPattern().replace("%", username);

			perms.add(new Permission(path, permission.isEnabled() ? ownResourcesLevel : ""));
			
			Permission groupPermission = getGroupsPermissionsIfAvailable(cm, username, path, permission, ownResourcesLevel);
			if (groupPermission != null) {
				perms.add(groupPermission);
			}

		}
		return perms;
	}
	
	/**
	 * Every row must carry a type the permission checker accepts and a mask that is a valid
	 * context mask after '%' is replaced with username. The first bad row aborts the whole call
	 * with a ContextException naming the bad value.
	 */
	private static Permissions getAdditionalPermissions(String username, Context configContext) throws ContextException {
		DataTable additional = configContext.getVariable("additionalPermissions", Server.getCallerController());
		Permissions perms = new Permissions();
		for (DataRecord rec : additional) {
			String type = rec.getString("type");

			if (!Server.getPermissionChecker().isValid(type)) {
				throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);
			}

			String mask = rec.getString("mask");
			mask = mask.replace("%", username);

			if (!ContextUtils.isValidContextMask(mask)) {
				throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);
			}

			Permission perm = new Permission(mask, type);
			perms.add(perm);
		}
		return perms;
	}
	
	/**
	 * Returns an entry only when a context exists at contextPath and a groups context exists for
	 * username and that context's name. Its level follows the same enabled rule as the default
	 * permission.
	 */
	private static Permission getGroupsPermissionsIfAvailable(ContextManager cm, String username, String contextPath, DefaultPermission permission, String resourcesLevel) {
		Context context = cm.get(contextPath, cm.getCallerController());
		if (context == null) {
			return null;
		}
		String groupsPath = ContextUtils.groupsContextPath(username, context.getName());

		Context groupsContext = cm.get(groupsPath, cm.getCallerController());
		
		return groupsContext != null ? new Permission(groupsPath, (permission.isEnabled() ? resourcesLevel : "")) : null;
	}
	
	/**
	 * Missing entityType defaults to 0 and missing entity to "". An empty table yields a single
	 * "*" permission at level "admin".
	 */
	public static Permissions buildPermissionsFromTable(DataTable table) throws ContextException {
		Permissions perms = new Permissions();

		for (DataRecord rec : table) {
			String mask = rec.getString("mask");
			Integer entityType = rec.hasField("entityType") ? rec.getInt("entityType") : 0;
			String entity = rec.hasField("entity") ? rec.getString("entity") : "";
			String type = rec.getString("type");

			perms.add(new Permission(mask, entityType, entity, type));
		}

		if (perms.size() == 0) {
			perms.add(new Permission("*", "admin"));
		}

		return perms;
	}

	/**
	 * Inverse of buildPermissionsFromTable: one record per permission, with the level stored in
	 * the "type" field.
	 */
	public static DataTable buildTableFromPermissions(Permissions permissions) {
		SimpleDataTable table = new SimpleDataTable(UserContext.VFT_PERMISSIONS);

		for (Permission permission : permissions) {
			DataRecord rec = table.addRecord();

			rec.setValueSmart("mask", permission.getContext());
			rec.setValueSmart("entityType", permission.getEntityType());
			rec.setValueSmart("entity", permission.getEntity());
			rec.setValueSmart("type", permission.getLevel());
		}

		return table;
	}
	
	/**
	 * Returns the input unchanged when there is no caller, no caller username, or permission
	 * checking is off. Otherwise it builds the caller's own defaults from the same rows, so entry
	 * i on each side comes from the same pattern.
	 */
	private static Permissions checkAndLowerUserPermissionsIfNecessary(CallerController caller, Permissions userDefaultPermissions, ContextManager cm) throws ContextException {
		if (caller == null || caller.getUsername() == null || !caller.isPermissionCheckingEnabled()) {
			return userDefaultPermissions;
		}

		Context configContext = cm.get("config", cm.getCallerController());
		Permissions creatorDefaultPermissions = getUserDefaultPermissions(cm, caller.getUsername(), "", configContext);

		DefaultPermissionChecker defaultPermissionChecker = (DefaultPermissionChecker) Server.getPermissionChecker();
		Permissions permissions = new Permissions();
		
		// Group entries are added only when a groups context exists, so the two lists can differ
		// in length. In that case index pairing breaks and the generic per-context capping is used
		// instead.
		if (creatorDefaultPermissions.size() != userDefaultPermissions.size()) {
			return checkAndLowerPermissionsIfNecessary(caller, userDefaultPermissions, cm);
		}
		
		for (int i = 0; i < userDefaultPermissions.size(); i ++) {
			Permission creatorDefaultPermission = creatorDefaultPermissions.get(i);
			// The caller's effective level on their own version of the resource is the limit for
			// the new user's matching resource.
			String existingPermissionLevel = defaultPermissionChecker.getLevel(caller.getPermissions(), creatorDefaultPermission.getContext(), creatorDefaultPermission.getEntityType(), creatorDefaultPermission.getEntity(), null, cm);
			
			// The entry is cloned so the lowered level never changes the input list.
			Permission permission = userDefaultPermissions.get(i).clone();
			String requiredPermissionLevel = permission.getLevel();
			if (!defaultPermissionChecker.hasNecessaryLevel(existingPermissionLevel, requiredPermissionLevel)) {
				permission.setLevel(existingPermissionLevel);
			}
			
			permissions.add(permission);
		}
		
		return permissions;
		
	}

	/**
	 * For each entry, looks up the caller's effective level on the same context and entity. If
	 * that level does not meet the requested one, the copy is lowered to the caller's level, so a
	 * new user never gets more than the caller holds.
	 */
	private static Permissions checkAndLowerPermissionsIfNecessary(CallerController caller, Permissions permissionsToCheck, ContextManager cm) {
		if (caller == null || !caller.isPermissionCheckingEnabled()) {
			return permissionsToCheck;
		}

		DefaultPermissionChecker defaultPermissionChecker = (DefaultPermissionChecker) Server.getPermissionChecker();
		Permissions existingPermissions = caller.getPermissions();
		Permissions permissions = new Permissions();
		for (Permission permissionToCheck : permissionsToCheck) {
			String existingPermissionLevel = defaultPermissionChecker.getLevel(existingPermissions, permissionToCheck.getContext(), permissionToCheck.getEntityType(),
					permissionToCheck.getEntity(), null, cm);

			String requiredPermissionLevel = permissionToCheck.getLevel();
			Permission permission = permissionToCheck.clone();
			if (!defaultPermissionChecker.hasNecessaryLevel(existingPermissionLevel, requiredPermissionLevel)) {
				permission.setLevel(existingPermissionLevel);
			}

			permissions.add(permission);
		}
		return permissions;
	}
	
	/**
	 * For each permission the caller holds, compares the level the new set would grant with the
	 * caller's own level. Where the caller falls short, a copy at the caller's level is added
	 * before the whole new set.
	 */
	private static Permissions addRestrictionsToPermissionsIfNecessary(CallerController caller, Permissions permissionsToCheck, ContextManager cm) {
		if (caller == null || !caller.isPermissionCheckingEnabled()) {
			return permissionsToCheck;
		}

		DefaultPermissionChecker defaultPermissionChecker = (DefaultPermissionChecker) Server.getPermissionChecker();
		Permissions existingPermissions = caller.getPermissions();
		Permissions permissions = new Permissions();
		for (Permission existingPermission : existingPermissions) {
			
			String context = existingPermission.getContext();
			int entityType = existingPermission.getEntityType();
			String entity = existingPermission.getEntity();
			
			String requiredPermissionLevel = defaultPermissionChecker.getLevel(permissionsToCheck, context, entityType, entity, null, cm);
			String existingPermissionLevel = defaultPermissionChecker.getLevel(existingPermissions, context, entityType, entity, null, cm);

			if (!defaultPermissionChecker.hasNecessaryLevel(existingPermissionLevel, requiredPermissionLevel)) {
				Permission permission = existingPermission.clone();
				permission.setLevel(existingPermissionLevel);
				permissions.add(permission);
			}

		}
		// The unchanged new set follows the restriction entries.
		permissions.addAll(permissionsToCheck);
		return permissions;
	}
}
