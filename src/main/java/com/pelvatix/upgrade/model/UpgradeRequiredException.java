/*
 * Checked exception with no message or fields of its own, serializable under a fixed version id.
 */
package com.pelvatix.upgrade.model;

public class UpgradeRequiredException extends Exception {
	private static final long serialVersionUID = 4553104323210477291L;

}
