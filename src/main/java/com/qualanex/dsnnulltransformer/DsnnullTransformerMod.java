/*
 * Mod entry point registered under the @Mod id; it only logs its construction, and its static
 * LOGGER is shared by the service and the transformer.
 */
package com.qualanex.dsnnulltransformer;

import net.neoforged.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(DsnnullTransformerMod.MOD_ID)
public final class DsnnullTransformerMod {

    public static final String MOD_ID = "dsnnullplus";
    public static final Logger LOGGER = LogManager.getLogger();

    public DsnnullTransformerMod() {
        LOGGER.info("DSNNULL Transformer mod constructed.");
    }
}
