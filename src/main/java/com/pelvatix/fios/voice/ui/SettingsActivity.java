/*
 * Declares SettingsActivity as an empty class with no fields or methods.
 */
package com.pelvatix.fios.voice.ui;

public class SettingsActivity {
}
