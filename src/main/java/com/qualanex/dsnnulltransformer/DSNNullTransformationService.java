/*
 * Sets up a ModLauncher transformation service that decides whether the launch is a dedicated
 * server and which classes to patch. It then hands that class set to a single class transformer.
 * initialize publishes the server flag through DsnnullEnvironment and replaces the default target
 * set with the collected one, falling back to LivingEntity alone if collection throws.
 * transformers() builds the transformer from whatever set is current at that moment.
 */
package com.qualanex.dsnnulltransformer;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DSNNullTransformationService implements ITransformationService {

    /**
     * Default target until initialize reassigns it, which is why the field is not final.
     */
    private Set<String> targetClasses = Set.of(
            "net.minecraft.world.entity.LivingEntity"
    );

    @Override
    public String name() {
        return "dsnnulltransformer";
    }

    @Override
    public void initialize(IEnvironment environment) {
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get())
                .map(Object::toString)
                .orElse("");

        String lower = target.toLowerCase(Locale.ROOT);
        // Case-insensitive substring test: a target of "ExampleServer" gives true, one containing
        // both "server" and "client" gives false, and a missing property becomes "" and so false.
        boolean dedicatedServer = lower.contains("server") && !lower.contains("client");

        DsnnullEnvironment.setDedicatedServer(dedicatedServer);
        DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] launchTarget={}, dedicatedServer={}", target, dedicatedServer);

        try {
            targetClasses = TargetClassCollector.collect();
            DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] initialize");
            DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] target class count = {}", targetClasses.size());
        } catch (Throwable t) {
            DsnnullTransformerMod.LOGGER.error("[DSNNULL-TF] initialize failed", t);
            targetClasses = Set.of("net.minecraft.world.entity.LivingEntity");
        }
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException {
        DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] onLoad");
    }

    @NotNull
    @Override
    public List<? extends ITransformer<?>> transformers() {
        return List.of(new LivingEntityDamageSourceParamTransformer(targetClasses));
    }
}
