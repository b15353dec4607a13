// Stand-in for the host: ModLauncher's launch environment, as far as this mod reads it.
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IEnvironment {

    Optional<String> getProperty(String key);

    enum Keys {
        LAUNCHTARGET;

        public String get() {
            return "launchtarget";
        }
    }
}
