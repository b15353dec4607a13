// Stand-in for the host: the kind of node a ModLauncher transformer works on.
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

public final class TargetType<T> {

    public static final TargetType<ClassNode> CLASS = new TargetType<>();

    private TargetType() {}
}
