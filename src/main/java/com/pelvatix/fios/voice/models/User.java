/*
 * Stores the account profile as a row whose flag fields are decoded from the XML by
 * FdvBooleanConverter, with UserID marked as the primary key. The static readers take the first
 * row that executeSingle returns, so only one user is ever read back. deleteAll clears the table.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.models.converters.FdvBooleanConverter;
import com.pelvatix.linea.PrimaryKey;
import com.pelvatix.linea.xml.XmlName;
import com.pelvatix.linea.xml.XmlTypeConverter;

public class User extends Model {
  @PrimaryKey
  @XmlName("UserID")
  public String UserID;

  public String FirstName;
  public String LastName;

  @XmlTypeConverter(FdvBooleanConverter.class)
  public boolean WizardStatus;

  public String WorkEmail;

  public String Address1;
  public String Address2;
  public String City;
  public String State;
  public String Zip;
  public String Country;

  public String CAN;

  public static String getUserName() {
    User user = new Select().from(User.class).executeSingle();
    return user.UserID;
  }

  public static User getUser() {
    return new Select().from(User.class).executeSingle();
  }

  public static void deleteAll() {
    new Delete().from(User.class).execute();
  }

  /**
   * Read from the BTN element, the same element name that Telephone.BillingNumber uses.
   */
  @XmlName("BTN")
  public String BillingTelephoneNumber;

  public int UserTypeID;
  public int NamespaceID;

  public int AddressTypeID;

  public int TimeZone;

  @XmlTypeConverter(FdvBooleanConverter.class)
  public boolean HasFData;

  public String OutGoingCID;

}
