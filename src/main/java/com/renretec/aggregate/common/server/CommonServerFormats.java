/*
 * Each function name is paired with an input format (FIFT_) and, where one exists, an output
 * format (FOFT_). Logout has no format here, and changePassword has only an input format.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Formats of the root context functions that every client calls: login, changePassword and
 * getFormat (a table format known by its id, in its encoded form).
 */
public interface CommonServerFormats
{
  public static final String F_LOGIN = "login";
  public static final String F_LOGOUT = "logout";
  public static final String F_CHANGE_PASSWORD = "changePassword";
  public static final String F_GET_FORMAT = "getFormat";
  
  /**
   * Both password fields here and those in FIFT_CHANGE_PASSWORD carry the E=password tag. Login's
   * username label uses the same Cres key as the one in the output format.
   */
  public static final TableFormat FIFT_LOGIN = new TableFormat(1, 1, "<username><S><D=" + Cres.get().getString("username") + ">").addField("<password><S><E=password><D=" + Cres.get().getString("password") + ">");
  
  public static final TableFormat FOFT_LOGIN = new TableFormat(1, 1, "<username><S><D=" + Cres.get().getString("username") + ">");
  
  /**
   * Username carries F=N here but not in FIFT_LOGIN. Nothing in this interface checks that
   * newPassword and repeatPassword match.
   */
  public static final TableFormat FIFT_CHANGE_PASSWORD = new TableFormat(1, 1, "<username><S><F=N><D=" + Cres.get().getString("username") + ">")
      .addField("<oldPassword><S><E=password><D=" + Cres.get().getString("oldPassword") + ">").addField("<newPassword><S><E=password><D=" + Cres.get().getString("newPassword") + ">")
      .addField("<repeatPassword><S><E=password><D=" + Cres.get().getString("repeatPassword") + ">");
  
  public static final TableFormat FIFT_GET_FORMAT = new TableFormat(1, 1, "<id><I>");
  
  public static final TableFormat FOFT_GET_FORMAT = new TableFormat(1, 1, "<format><S>");
}
