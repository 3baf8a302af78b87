/*
 * Configuration section holding the app list URL format string.
 */
package com.pelvatix.util.apps;

import com.pelvatix.util.ConfigSection;

public class Config extends ConfigSection
{
  public String urlFormat;
}
