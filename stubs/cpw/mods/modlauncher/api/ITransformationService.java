// Stand-in for the host: ModLauncher's transformation service, found through META-INF/services.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {

    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException;

    List<? extends ITransformer<?>> transformers();
}
