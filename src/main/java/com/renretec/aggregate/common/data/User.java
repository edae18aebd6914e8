/*
 * Holds a user account's profile, contact data and display preferences as plain properties. The
 * field initializers supply a new account's defaults. getFullName and toString give the two ways
 * an account is shown: a readable name that falls back to the account name, and the account name
 * alone.
 */
package com.renretec.aggregate.common.data;

/**
 * A user account as stored in the user's info variable. A new account has the defaults of that
 * variable's format (language, date and time patterns, week starting on Monday, a password
 * that is stored hashed).
 */
public class User
{
  private String name;
  private String firstname;
  private String lastname;
  private String password;
  private java.util.Date passwordExpirationDate;
  /**
   * Starts true for a new object; only setPasswordUpdated changes it.
   */
  private boolean passwordUpdated = true;
  /**
   * 0 unless set; this class gives the code no meaning.
   */
  private int country;
  private String region;
  private String zip;
  private String city;
  private String address1;
  private String address2;
  private String comments;
  private String company;
  private String department;
  private String email;
  private String phone;
  private String fax;
  /**
   * Null unless set; unlike the locale and the patterns, it has no default.
   */
  private String timezone;
  private String locale = "en";
  private String datepattern = "dd.MM.yyyy";
  private String timepattern = "HH:mm:ss";
  private int weekStart = 2;
  private String captcha = "";

  public User()
  {
  }
  
  /**
   * First and last name, or the account name when both are empty.
   */
  public String getFullName()
  {
    // Empty strings count as missing, like null. First name "First" and last name "Last" give
    // "First Last", only "Last" gives "Last" with no leading space, and neither gives the account
    // name, which may itself be null.
    StringBuilder sb = new StringBuilder();
    if (firstname != null && firstname.length() > 0)
    {
      sb.append(firstname);
    }
    if (lastname != null && lastname.length() > 0)
    {
      // The space goes only between two present parts.
      if (sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(lastname);
    }
    return sb.length() > 0 ? sb.toString() : name;
  }
  
  @Override
  public String toString()
  {
    // Only the account name, which is null for an account that was never named.
    return name;
  }
  

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getFirstname()
  {
    return firstname;
  }

  public void setFirstname(String firstname)
  {
    this.firstname = firstname;
  }

  public String getLastname()
  {
    return lastname;
  }

  public void setLastname(String lastname)
  {
    this.lastname = lastname;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * Stores the string as given; no hashing happens in this class.
   */
  public void setPassword(String password)
  {
    this.password = password;
  }

  public java.util.Date getPasswordExpirationDate()
  {
    return passwordExpirationDate;
  }

  public void setPasswordExpirationDate(java.util.Date passwordExpirationDate)
  {
    this.passwordExpirationDate = passwordExpirationDate;
  }

  public boolean isPasswordUpdated()
  {
    return passwordUpdated;
  }

  public void setPasswordUpdated(boolean passwordUpdated)
  {
    this.passwordUpdated = passwordUpdated;
  }

  public int getCountry()
  {
    return country;
  }

  public void setCountry(int country)
  {
    this.country = country;
  }

  public String getRegion()
  {
    return region;
  }

  public void setRegion(String region)
  {
    this.region = region;
  }

  public String getZip()
  {
    return zip;
  }

  public void setZip(String zip)
  {
    this.zip = zip;
  }

  public String getCity()
  {
    return city;
  }

  public void setCity(String city)
  {
    this.city = city;
  }

  public String getAddress1()
  {
    return address1;
  }

  public void setAddress1(String address1)
  {
    this.address1 = address1;
  }

  public String getAddress2()
  {
    return address2;
  }

  public void setAddress2(String address2)
  {
    this.address2 = address2;
  }

  public String getComments()
  {
    return comments;
  }

  public void setComments(String comments)
  {
    this.comments = comments;
  }

  public String getCompany()
  {
    return company;
  }

  public void setCompany(String company)
  {
    this.company = company;
  }

  public String getDepartment()
  {
    return department;
  }

  public void setDepartment(String department)
  {
    this.department = department;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getPhone()
  {
    return phone;
  }

  public void setPhone(String phone)
  {
    this.phone = phone;
  }

  public String getFax()
  {
    return fax;
  }

  public void setFax(String fax)
  {
    this.fax = fax;
  }

  public String getTimezone()
  {
    return timezone;
  }

  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }

  public String getLocale()
  {
    return locale;
  }

  public void setLocale(String locale)
  {
    this.locale = locale;
  }

  public String getDatepattern()
  {
    return datepattern;
  }

  public void setDatepattern(String datepattern)
  {
    this.datepattern = datepattern;
  }

  public String getTimepattern()
  {
    return timepattern;
  }

  public void setTimepattern(String timepattern)
  {
    this.timepattern = timepattern;
  }

  public int getWeekStart()
  {
    return weekStart;
  }

  public void setWeekStart(int weekStart)
  {
    // Any int is accepted; no range is checked here.
    this.weekStart = weekStart;
  }

  public String getCaptcha()
  {
    return captcha;
  }

  public void setCaptcha(String captcha)
  {
    this.captcha = captcha;
  }

}
