/*
 * Maps a cardholder's info record to bean properties through FORMAT, which the static block fills
 * once when the class loads, taking field descriptions from the localized bundles at that moment.
 * Construction binds each bean to FORMAT, optionally with a record's data, and the String
 * constructor also sets the name. Identity rests on the name alone: equals and hashCode compare
 * only it, while toString prefers the person's first and last names for display.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * Bean for a cardholder's info record; the name is the cardholder context name. Two cardholders
 * are equal when their names are, so cardholders can key maps.
 */
public class Cardholder extends AggreGateBean {

  public static final String FIELD_NAME = "name";
  public static final String FIELD_FIRST_NAME = "firstname";
  public static final String FIELD_LAST_NAME = "lastname";
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_EMAIL = "email";
  public static final String FIELD_PHONE = "phone";
  public static final String FIELD_DISABLED = "disabled";

  /**
   * Shared by every Cardholder instance; the static block appends its fields, so it is complete
   * only after class initialization.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Only the name field gets validators, the same name length and syntax pair that CommonTable
    // uses for its name.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    // Lres is not imported, so it is the class of this package.
    FORMAT.addField(FieldFormat.create("<" + FIELD_FIRST_NAME + "><S><F=N><D=" + Lres.get().getString("chFirstName") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_LAST_NAME + "><S><F=N><D=" + Lres.get().getString("chLastName") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_TITLE + "><S><F=N><D=" + Lres.get().getString("chTitle") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EMAIL + "><S><F=N><D=" + Lres.get().getString("chEmail") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_PHONE + "><S><F=N><D=" + Lres.get().getString("chPhone") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_DISABLED + "><B><D=" + Cres.get().getString("disabled") + ">"));
  }

  private String name;
  private String firstname;
  private String lastname;
  private String title;
  private String email;
  private String phone;
  private boolean disabled;

  public Cardholder() {
    super(FORMAT);
  }

  public Cardholder(DataRecord data) {
    super(FORMAT, data);
  }

  public Cardholder(String name) {
    // Chains to this() so the bean is bound to FORMAT before the name is set; all other fields
    // keep null or false.
    this();
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Cardholder)) {
      return false;
    }
    Cardholder other = (Cardholder) obj;
    // Example: two cardholders named "c1" with different emails are equal, and a null name equals
    // only another null name.
    return name == null ? other.name == null : name.equals(other.name);
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing the name alone, with 0 for a null name.
    return name != null ? name.hashCode() : 0;
  }

  /**
   * The first and last names when either is set, otherwise the name.
   */
  @Override
  public String toString() {
    // Example: firstname "Ann" and lastname null give "Ann " trimmed to "Ann"; with both null the
    // trimmed " " is empty, so the name is returned, and that may itself be null.
    String full = ((firstname != null ? firstname : "") + " " + (lastname != null ? lastname : "")).trim();
    return full.length() > 0 ? full : name;
  }
}
