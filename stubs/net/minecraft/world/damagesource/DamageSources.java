// Stand-in for the host: Minecraft's set of ready damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {

    private final DamageSource generic = new DamageSource("generic");

    public DamageSource generic() {
        return generic;
    }
}
