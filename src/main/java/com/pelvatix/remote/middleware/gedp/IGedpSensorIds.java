/*
 * Lists the sensor id codes carried at offset 2 of a packet. GedpPacketHandler decodes a payload
 * only for GEDP_KEYBOARD_CONTROL, whose code is 4.
 */
package com.pelvatix.remote.middleware.gedp;

public interface IGedpSensorIds 
{
	static final byte GEDP_GYRO_CONTROL = 2;
	static final byte GEDP_ACCELEROMETER_CONTROL = 3;
	static final byte GEDP_KEYBOARD_CONTROL = 4;
	static final byte GEDP_TOUCH_CONTROL = 5;
	static final byte GEDP_PROXIMITY_CONTROL = 6;
	static final byte GEDP_LIGHT_CONTROL = 7;
	static final byte GEDP_TEMPERATURE_CONTROL = 8;
	static final byte GEDP_MAGNETIC_CONTROL = 9;
	static final byte GEDP_MOUSE_CONTROL = 10;
	static final byte GEDP_INFORMATION_FROM_CONSOLE = 11;

}
