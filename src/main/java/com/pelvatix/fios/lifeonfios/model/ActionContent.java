/*
 * Stored key/value entry attached to a card action, with a type and a highlight flag.
 */
package com.pelvatix.fios.lifeonfios.model;

import com.pelvatix.activeandroid.Model;

public class ActionContent extends Model {

	public String key;
	public String value;
	public String type;
	public boolean highlight;

}
