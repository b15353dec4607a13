// Stand-in for the host: ModLauncher's refusal of a service at onLoad.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}
