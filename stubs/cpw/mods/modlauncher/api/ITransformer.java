// Stand-in for the host: ModLauncher's class transformer, run on the classes its targets name.
package cpw.mods.modlauncher.api;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public interface ITransformer<T> {

    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target<T>> targets();

    TargetType<T> getTargetType();

    /**
     * A class to transform, by its dotted name.
     */
    record Target<T>(String className) {
        public static Target<ClassNode> targetClass(String className) {
            return new Target<>(className);
        }
    }
}
