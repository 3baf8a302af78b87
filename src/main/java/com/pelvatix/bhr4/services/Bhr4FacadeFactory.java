package com.pelvatix.bhr4.services;

import android.content.Context;

import com.pelvatix.bhr4.config.ModuleConfig;
import com.pelvatix.util.ConfigManager;

public class Bhr4FacadeFactory {
    public static Bhr4Facade getFacade(Context androidContext) {
        ConfigManager.initialize(androidContext);
        if (ModuleConfig.BHR4_BASE_URL != null && (ModuleConfig.BHR4_BASE_URL.startsWith("http://") || ModuleConfig.BHR4_BASE_URL.startsWith("https://"))) {
            return new Bhr4FacadeImpl(androidContext, ModuleConfig.BHR4_BASE_URL);
        }
        return new Bhr4FacadeMock();
    }
}
