/*
 * Holds the dedicated-server flag that the transformation service sets; volatile, so reads on
 * other threads see the written value.
 */
package com.qualanex.dsnnulltransformer;

public final class DsnnullEnvironment {
    private static volatile boolean dedicatedServer = false;

    private DsnnullEnvironment() {}

    public static void setDedicatedServer(boolean value) {
        dedicatedServer = value;
    }

    public static boolean isDedicatedServer() {
        return dedicatedServer;
    }
}
