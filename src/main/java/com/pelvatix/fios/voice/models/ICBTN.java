/*
 * ActiveAndroid model for a number entry bound from XML by TN, NickName and SeqID. calledTN is not
 * filled by the XML binding; updateRecords sets it before saving.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

public class ICBTN extends Model {

    public String calledTN;

    @XmlName("TN")
    public String blockedTN;

    @XmlName("NickName")
    public String nickName;

    @XmlName("SeqID")
    public String sequenceID;

    public static ICBTN getSingleICBTN(String whereCondition, Object... whereArgs) {
        // The condition uses ? placeholders bound from whereArgs, and the first matching row is
        // returned.
        return new Select().from(ICBTN.class).where(whereCondition, whereArgs).executeSingle();
    }

    public static void deleteICBTNs(String whereCondition, Object... whereArgs) {
        new Delete().from(ICBTN.class).where(whereCondition, whereArgs).execute();
    }

    public static void deleteAll() {
        new Delete().from(ICBTN.class).execute();
    }

    /**
     * Stamps every entry with the given calledTN and saves them all in one transaction. A null
     * list still commits an empty transaction. Nothing is deleted here, so earlier rows for the
     * same calledTN remain.
     */
    public static void updateRecords(List<ICBTN> arrUnblterTNs, String calledTN) {
        ActiveAndroid.beginTransaction();
        try {
            if (arrUnblterTNs != null) {
                for (ICBTN unblTNs : arrUnblterTNs) {
                    unblTNs.calledTN = calledTN;
                    unblTNs.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
