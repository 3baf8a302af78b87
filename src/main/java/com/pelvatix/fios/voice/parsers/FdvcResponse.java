/*
 * Maps a UserAndTNInfo element to one User and the list of its UserTN entries read as Telephone
 * objects.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

@XmlName("UserAndTNInfo")
public class FdvcResponse {

	@XmlName("User")
	public User user;

	@XmlList(qname = "UserTN", type = Telephone.class)
	public List<Telephone> telephones;
}
