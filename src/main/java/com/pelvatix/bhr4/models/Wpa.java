/*
 * Holds WPA settings, including the key compared by Wifi.isEquivalent.
 */
package com.pelvatix.bhr4.models;

public class Wpa {
    public int encryptionAlgorithm;
    public boolean groupKeyUpdateIntervalEnabled;
    public int groupKeyUpdateInterval;
    public int type;
    public String key;
}
