/*
 * Maps a UserTN XML element to a stored phone number row that owns a list of MailBox entries
 * parsed from its VMMailBoxes element. updateRecords saves each number together with its mailboxes
 * in one transaction. It stamps each mailbox with the number so the two can be related once
 * stored.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.models.converters.FdvBooleanConverter;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;
import com.pelvatix.linea.xml.XmlTypeConverter;

import java.util.List;

@XmlName("UserTN")
public class Telephone extends Model {
  /**
   * Unique with IGNORE: saving another row whose BillingNumber is already stored keeps the
   * existing row and does not raise an error.
   */
  @Column(name = "BillingNumber", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
  @XmlName("BTN")
  public String BillingNumber;
  @XmlName("BackupTN")
  public String BackupNumber;
  @XmlName("TN")
  public String Number;
  @XmlName("AlterTN")
  public String AlternateNumber;
  @XmlName("TNType")
  public String NumberType;
  @XmlName("IsDefaultTN")
  @XmlTypeConverter(FdvBooleanConverter.class)
  public boolean IsDefault;
  @XmlName("HasVM")
  @XmlTypeConverter(FdvBooleanConverter.class)
  public boolean HasVoicemail;

  @XmlTypeConverter(FdvBooleanConverter.class)
  public boolean HasViewProfileFeature;

  @XmlList(qname = "MailBox", type = MailBox.class)
  @XmlName("VMMailBoxes")
  public List<MailBox> mailboxes;

  /**
   * Returns a single Telephone Entity for the WHERE condition
   *
   * @param whereClause
   *          WHERE clause query
   * @param args
   *          query values for the params in WHERE clause
   * @return Telephone object
   */
  public static Telephone getTelephone(String whereClause, Object... args) {
    return new Select().from(Telephone.class).where(whereClause, args).executeSingle();
  }

  public static List<Telephone> getTelephoneList() {
    return new Select().from(Telephone.class).execute();
  }
  
  
  /**
   * Mailboxes are saved before their phone, with TN copied from entity.Number; a null list or a
   * null entry is skipped. A throw from any save rolls back the whole batch because
   * setTransactionSuccessful is never reached.
   */
  public static void updateRecords(List<Telephone> list) {
    ActiveAndroid.beginTransaction();
    try {
      for (Telephone entity : list) {
    	if(entity.mailboxes != null)
    	{
	    	for(MailBox mBox : entity.mailboxes)
	    	{
	    		if(mBox != null)
	    		{
	    			mBox.TN = entity.Number;
	    			mBox.save();
	    		}
	    	}
    	}
        entity.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public static void deleteAll() {
    new Delete().from(Telephone.class).execute();

  }
}
