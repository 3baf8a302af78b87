/*
 * Maps the profile reply: status code and message, account id, the User element, and the UserTN
 * entries under UserAndTNInfo read as Telephone objects, all under an FDVCResponse root.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

@XmlName("FDVCResponse")
public class Profile {
	@XmlName("statuscode")
	public long statusCode;

	@XmlName("statusmessage")
	public String statusMessage;

	@XmlName("accountId")
	public String accountId;

	@XmlName("User")
	public User user;

	@XmlList(qname = "UserTN", type = Telephone.class)
	@XmlName("UserAndTNInfo")
	public List<Telephone> telephones;
}
