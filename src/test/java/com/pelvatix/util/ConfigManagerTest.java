package com.pelvatix.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    public static class Unlisted extends ConfigSection {
        public String url;
    }

    @Before
    public void setUp() {
        ConfigManager.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadsTheProdSectionFromAssets() {
        com.pelvatix.bitly.util.Config config = ConfigManager.load(com.pelvatix.bitly.util.Config.class);
        assertTrue(config.shortenUrl, config.shortenUrl.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void aClassWithNoSectionIsRefused() {
        try {
            ConfigManager.load(Unlisted.class);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("was not found"));
        }
    }
}
