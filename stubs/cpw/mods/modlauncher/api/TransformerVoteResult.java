// Stand-in for the host: a transformer's vote in ModLauncher.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES
}
