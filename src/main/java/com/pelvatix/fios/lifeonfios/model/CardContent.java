/*
 * Stored key/value content entry of a card, with a type and a highlight flag.
 */
package com.pelvatix.fios.lifeonfios.model;

import com.pelvatix.activeandroid.Model;

public class CardContent extends Model {
	public String key;
	public String value;
	public String type;
	public boolean highlight;
}
