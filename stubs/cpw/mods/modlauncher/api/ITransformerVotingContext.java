// Stand-in for the host: what ModLauncher tells a transformer while it votes; this mod reads none of it.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
