/*
 * Registers a Forge mod under its id; Forge constructs this class at load, and the constructor
 * only logs a startup line.
 */
package com.lorrilor.hfbladepatch;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

// mod entry.
@Mod(HfBladePatchMod.MODID)
public class HfBladePatchMod {
    public static final String MODID = "hfbladepatch";
    static final Logger LOGGER = LogUtils.getLogger();

    public HfBladePatchMod() {
        LOGGER.info("[HFB_INIT] HF Blade slash cooldown patch loaded.");
    }
}
