// Stand-in for the host: Minecraft's damage source, known by its message id.
package net.minecraft.world.damagesource;

public class DamageSource {

    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }
}
