/*
 * Builds the set of class names to target by scanning every class file on the JVM classpath and
 * every jar directly in the working directory's mods folder. Each class is parsed with ASM into a
 * ClassInfo holding its header flags, supertypes, annotation descriptors and every type it
 * references, stored in one map keyed by internal name that both scans share. The classpath is
 * scanned first and entries are added with putIfAbsent, so a class found in both places keeps its
 * classpath copy. collect then filters the map in a fixed order, converts the survivors to dotted
 * names, and adds LivingEntity unconditionally.
 */
package com.qualanex.dsnnulltransformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Static-only utility; the private constructor at the end prevents instances.
 */
public final class TargetClassCollector {

    /**
     * Slash-separated internal-name form, because every name compared here comes straight from
     * class files, not from Class.getName.
     */
    private static final String SELF_PACKAGE_PREFIX = "com/qualanex/dsnnulltransformer/";

    /**
     * Matched with startsWith against internal names. Entries without a trailing slash match more
     * widely, e.g. "com/ibm/icu" also matches "com/ibm/icuext/Foo".
     */
    private static final List<String> EXCLUDED_PREFIXES = List.of(
            "java/",
            "javax/",
            "sun/",
            "com/sun/",
            "jdk/",

            "org/apache/",
            "org/objectweb/asm/",
            "org/jetbrains/",
            "org/spongepowered/",
            "com/llamalad7/mixinextras/",

            "cpw/mods/modlauncher/",
            "cpw/mods/cl/",
            "net/minecraftforge/unsafe/",
            "net/minecraftforge/eventbus/",
            "net/minecraftforge/fml/",

            "com/ibm/icu",
            "it/unimi/dsi",
            "com/google/common",
            "org/sinytra/connector/"
    );

    /**
     * Substring tests over the whole internal name, package path included, so "a/compat/B" and
     * "a/b/mixin/C" are both excluded.
     */
    private static final List<String> EXCLUDED_NAME_CONTAINS = List.of(
            "/mixin/",
            "/mixins/",
            "/compat/",
            "/integration/",
            "/plugin/",
            "/bridge/",
            "$$Lambda$",
            "xaeroplus"
    );

    /**
     * Tested against the simple name after the last slash, which still contains any "$" nesting,
     * so "pkg/Outer$FooAccessor" is excluded.
     */
    private static final List<String> EXCLUDED_NAME_ENDS_WITH = List.of(
            "Mixin",
            "Mixins",
            "Accessor",
            "Invoker"
    );

    /**
     * Compared in lower case against both the file name and the full absolute path, so a jar
     * inside any directory whose path contains one of these tokens is skipped too.
     */
    private static final List<String> EXCLUDED_JAR_NAME_CONTAINS = List.of(
            "connector",
            "bridge"
    );

    /**
     * Used only for interfaces and referenced types in the client check; names and superclasses
     * use a looser "/client/" substring test instead.
     */
    private static final List<String> CLIENT_PREFIXES = List.of(
            "net/minecraft/client/",
            "com/mojang/blaze3d/",
            "net/minecraftforge/client/"
    );

    /**
     * Only the annotation's descriptor is recorded, so its presence alone marks a class as
     * client-only; its element values are never inspected.
     */
    private static final Set<String> CLIENT_ONLY_ANNOTATIONS = Set.of(
            "Lnet/minecraftforge/api/distmarker/OnlyIn;"
    );

    /**
     * Returns an unmodifiable set of dotted class names; each call rescans from scratch and builds
     * a new map.
     */
    public static Set<String> collect() {
        Map<String, ClassInfo> infos = new HashMap<>();

        // Read once up front; the client-only filter runs only when this is true.
        boolean dedicatedServer = DsnnullEnvironment.isDedicatedServer();

        DsnnullTransformerMod.LOGGER.info(
                "[DSNNULL-TF] TargetClassCollector.collect start, dedicatedServer={}",
                dedicatedServer
        );

        // Must run before the mods scan, because putIfAbsent makes the first recorded copy of a
        // class win.
        ScanStats cpStats = scanJavaClasspath(infos);
        DsnnullTransformerMod.LOGGER.info(
                "[DSNNULL-TF] classpath scan done. entries={}, dirs={}, jars={}, skippedJars={}, classes={}, failures={}",
                cpStats.entriesScanned,
                cpStats.directoriesScanned,
                cpStats.jarsScanned,
                cpStats.jarsSkipped,
                cpStats.classesRead,
                cpStats.failures
        );

        ScanStats modStats = scanModsFolder(infos);
        DsnnullTransformerMod.LOGGER.info(
                "[DSNNULL-TF] mods scan done. modsDirExists={}, jars={}, skippedJars={}, classes={}, failures={}",
                modStats.modsDirExists,
                modStats.jarsScanned,
                modStats.jarsSkipped,
                modStats.classesRead,
                modStats.failures
        );

        DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] infos size after scan = {}", infos.size());

        Set<String> result = new HashSet<>();

        int skippedOwnPackage = 0;
        int skippedExcludedPrefix = 0;
        int skippedNonConcrete = 0;
        int skippedNamePattern = 0;
        int skippedClientOnly = 0;
        int accepted = 0;

        // Each class is counted under the first filter that rejects it only, so the skip counters
        // add up to the number rejected.
        for (ClassInfo info : new ArrayList<>(infos.values())) {
            // Guards against a ClassInfo without a name; such an entry is dropped without being
            // counted.
            if (info == null || info.name == null) {
                continue;
            }

            String name = info.name;

            if (name.startsWith(SELF_PACKAGE_PREFIX)) {
                skippedOwnPackage++;
                continue;
            }

            if (matchesAnyPrefix(name, EXCLUDED_PREFIXES)) {
                skippedExcludedPrefix++;
                continue;
            }

            // Interfaces, annotation types, enums and module-info are rejected; abstract classes
            // and records pass, since those flags are not tested.
            if (!isConcreteOrdinaryClass(info)) {
                skippedNonConcrete++;
                continue;
            }

            if (shouldSkipByName(name)) {
                skippedNamePattern++;
                continue;
            }

            // Runs last because isClientOnlyClass walks the whole referenced-type list, the
            // costliest check here.
            if (dedicatedServer && isClientOnlyClass(info)) {
                skippedClientOnly++;
                continue;
            }

            // Only slashes are replaced, so a nested class "a/b/Outer$In" becomes "a.b.Outer$In".
            result.add(name.replace('/', '.'));
            accepted++;
        }

        DsnnullTransformerMod.LOGGER.info(
                "[DSNNULL-TF] collect candidates accepted={}, skippedOwnPackage={}, skippedExcludedPrefix={}, skippedNonConcrete={}, skippedNamePattern={}, skippedClientOnly={}, finalTargets={}",
                accepted,
                skippedOwnPackage,
                skippedExcludedPrefix,
                skippedNonConcrete,
                skippedNamePattern,
                skippedClientOnly,
                result.size()
        );

        // Added after the counts are logged, bypassing every filter, so finalTargets in the log
        // does not include it unless it was already accepted.
        result.add("net.minecraft.world.entity.LivingEntity");

        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns on the first prefix that matches; an empty list gives false.
     */
    private static boolean matchesAnyPrefix(String name, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three rules, any one of which skips: a token anywhere in the internal name, a suffix on the
     * simple name, or an anonymous-class style name.
     */
    private static boolean shouldSkipByName(String internalName) {
        String simpleName = simpleName(internalName);

        for (String token : EXCLUDED_NAME_CONTAINS) {
            if (internalName.contains(token)) {
                return true;
            }
        }

        for (String suffix : EXCLUDED_NAME_ENDS_WITH) {
            if (simpleName.endsWith(suffix)) {
                return true;
            }
        }

        // Matches a simple name ending in "$" plus digits: "Outer$12" is skipped, while
        // "Outer$Inner" and the local class "Outer$1Local" are kept.
        if (simpleName.matches(".*\\$\\d+$")) {
            return true;
        }

        return false;
    }

    /**
     * A name with no slash, i.e. in the default package, is returned unchanged.
     */
    private static String simpleName(String internalName) {
        int slash = internalName.lastIndexOf('/');
        return slash >= 0 ? internalName.substring(slash + 1) : internalName;
    }

    /**
     * Works purely on the access flags from the class header; no superclass or member is looked
     * at.
     */
    private static boolean isConcreteOrdinaryClass(ClassInfo info) {
        int access = info.access;

        if ((access & Opcodes.ACC_INTERFACE) != 0) {
            return false;
        }
        if ((access & Opcodes.ACC_ANNOTATION) != 0) {
            return false;
        }
        if ((access & Opcodes.ACC_ENUM) != 0) {
            return false;
        }
        if ((access & Opcodes.ACC_MODULE) != 0) {
            return false;
        }

        return true;
    }

    /**
     * True if any of five tests hits: the class name or superclass contains a client path segment,
     * an interface or referenced type starts with a client prefix, or a client-only annotation is
     * present. referencedTypes already includes the superclass, interfaces and annotation types,
     * so those also go through the prefix test.
     */
    private static boolean isClientOnlyClass(ClassInfo info) {
        if (info.name.contains("/client/") || info.name.contains("/clients/")) {
            return true;
        }

        if (info.superName.contains("/client/") || info.superName.contains("/clients/")) {
            return true;
        }

        for (String itf : info.interfaces) {
            if (matchesAnyPrefix(itf, CLIENT_PREFIXES)) {
                return true;
            }
        }

        if (containsClientOnlyAnnotation(info.visibleAnnotations)
                || containsClientOnlyAnnotation(info.invisibleAnnotations)) {
            return true;
        }

        for (String ref : info.referencedTypes) {
            if (matchesAnyPrefix(ref, CLIENT_PREFIXES)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact descriptor match; a null or empty list counts as not annotated.
     */
    private static boolean containsClientOnlyAnnotation(List<String> annotations) {
        if (annotations == null || annotations.isEmpty()) {
            return false;
        }

        for (String desc : annotations) {
            if (CLIENT_ONLY_ANNOTATIONS.contains(desc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Name tokens are checked first so most skipped jars are never opened. Otherwise the jar is
     * opened to look for a fabric.mod.json entry and for marker names among its first entries.
     */
    private static boolean shouldSkipJar(Path jarPath) {
        String fileName = jarPath.getFileName().toString().toLowerCase(Locale.ROOT);
        String fullPath = jarPath.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);

        for (String token : EXCLUDED_JAR_NAME_CONTAINS) {
            if (fileName.contains(token) || fullPath.contains(token)) {
                return true;
            }
        }

        // try-with-resources closes the jar on every return path; any error opening or reading it
        // is swallowed and the method falls through to false, so the jar is not skipped on that
        // ground.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            if (jar.getEntry("fabric.mod.json") != null) {
                return true;
            }

            // Only the first 64 entries are inspected for bridge/connector markers
            Enumeration<JarEntry> entries = jar.entries();
            // Counts entries examined so the loop stops after 64 even in large jars.
            int checked = 0;
            while (entries.hasMoreElements() && checked < 64) {
                JarEntry entry = entries.nextElement();
                checked++;

                // Entry names are lower-cased so "Bridge" and "CONNECTOR" also match.
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.contains("bridge") || name.contains("connector")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Splits java.class.path and handles each entry: directories are walked, regular files whose
     * path ends in ".jar" (case-sensitive) are opened, and anything else, such as a missing path,
     * is counted in entriesScanned but not read.
     */
    private static ScanStats scanJavaClasspath(Map<String, ClassInfo> infos) {
        ScanStats stats = new ScanStats();

        String classPath = System.getProperty("java.class.path", "");
        if (classPath.isEmpty()) {
            DsnnullTransformerMod.LOGGER.warn("[DSNNULL-TF] java.class.path is empty");
            return stats;
        }

        // path.separator is ":" or ";" on common platforms, both of which are literal characters
        // in the regex that split takes.
        String[] parts = classPath.split(System.getProperty("path.separator"));

        DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] java.class.path entries = {}", parts.length);

        for (String part : parts) {
            // Consecutive or trailing separators produce blank parts, which are ignored without
            // being counted.
            if (part == null || part.isBlank()) {
                continue;
            }

            stats.entriesScanned++;

            Path path = Paths.get(part);
            try {
                if (Files.isDirectory(path)) {
                    stats.directoriesScanned++;
                    // classesRead counts every class parsed, including duplicates that putIfAbsent
                    // did not store.
                    stats.classesRead += scanDirectory(path, infos);
                } else if (Files.isRegularFile(path) && part.endsWith(".jar")) {
                    stats.jarsScanned++;
                    if (shouldSkipJar(path)) {
                        stats.jarsSkipped++;
                        DsnnullTransformerMod.LOGGER.info(
                                "[DSNNULL-TF] skip classpath jar {}",
                                path.getFileName()
                        );
                        continue;
                    }

                    stats.classesRead += scanJar(path, infos);
                }
            } catch (Throwable t) {
                stats.failures++;
                DsnnullTransformerMod.LOGGER.warn(
                        "[DSNNULL-TF] failed to scan classpath entry: {}",
                        path,
                        t
                );
            }
        }

        return stats;
    }

    /**
     * The mods folder is resolved against the current working directory; only jars directly inside
     * it match the "*.jar" glob, with no recursion into subfolders.
     */
    private static ScanStats scanModsFolder(Map<String, ClassInfo> infos) {
        ScanStats stats = new ScanStats();

        Path modsDir = Paths.get("mods").toAbsolutePath().normalize();
        stats.modsDir = modsDir.toString();
        stats.modsDirExists = Files.isDirectory(modsDir);

        DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] resolved mods dir = {}", modsDir);

        if (!stats.modsDirExists) {
            DsnnullTransformerMod.LOGGER.warn("[DSNNULL-TF] mods directory does not exist: {}", modsDir);
            return stats;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) {
                // The per-jar catch keeps one unreadable jar from ending the directory loop.
                try {
                    stats.jarsScanned++;

                    if (shouldSkipJar(jar)) {
                        stats.jarsSkipped++;
                        DsnnullTransformerMod.LOGGER.info(
                                "[DSNNULL-TF] skip mod jar {}",
                                jar.getFileName()
                        );
                        continue;
                    }

                    stats.classesRead += scanJar(jar, infos);
                } catch (Throwable t) {
                    stats.failures++;
                    DsnnullTransformerMod.LOGGER.warn(
                            "[DSNNULL-TF] failed to scan mod jar: {}",
                            jar,
                            t
                    );
                }
            }
        } catch (IOException e) {
            stats.failures++;
            DsnnullTransformerMod.LOGGER.warn(
                    "[DSNNULL-TF] failed to scan mods directory: {}",
                    modsDir,
                    e
            );
        }

        return stats;
    }

    /**
     * The single-element array lets the lambda update the count, since locals captured by a lambda
     * must be effectively final.
     */
    private static int scanDirectory(Path root, Map<String, ClassInfo> infos) throws IOException {
        final int[] readCount = {0};

        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".class"))
                    .forEach(p -> {
                        // A file that cannot be parsed is ignored silently and is counted neither
                        // as read nor as a failure.
                        try (InputStream in = Files.newInputStream(p)) {
                            ClassInfo info = readClassInfo(in);
                            infos.putIfAbsent(info.name, info);
                            readCount[0]++;
                        } catch (Throwable ignored) {
                        }
                    });
        }

        return readCount[0];
    }

    /**
     * Unlike per-entry errors, which are swallowed, an IOException from opening the jar propagates
     * so the caller counts it as a failure. Entries under META-INF/versions are read like any
     * other class entry, and the first one enumerated for a name wins.
     */
    private static int scanJar(Path jarPath, Map<String, ClassInfo> infos) throws IOException {
        int readCount = 0;

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }

                try (InputStream in = jar.getInputStream(entry)) {
                    ClassInfo info = readClassInfo(in);
                    infos.putIfAbsent(info.name, info);
                    readCount++;
                } catch (Throwable ignored) {
                }
            }
        }

        return readCount;
    }

    /**
     * Parses one class in full and gathers every type it names into an insertion-ordered,
     * deduplicated set, along with the raw annotation descriptors used for the client check.
     */
    private static ClassInfo readClassInfo(InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        ClassNode node = new ClassNode();

        // Flags of 0 keep method code, which the instruction walk below needs; SKIP_CODE would
        // leave the instruction lists empty.
        reader.accept(node, 0);

        LinkedHashSet<String> referencedTypes = new LinkedHashSet<>();

        addInternalName(referencedTypes, node.superName);
        addInternalNames(referencedTypes, node.interfaces);

        addAnnotationDescs(referencedTypes, node.visibleAnnotations);
        addAnnotationDescs(referencedTypes, node.invisibleAnnotations);

        // The class signature is present only for generic declarations and adds type arguments of
        // supertypes, e.g. "foo/Bar" from "Ljava/util/List<Lfoo/Bar;>;".
        addDescriptorTypes(referencedTypes, node.signature);

        for (FieldNode field : node.fields) {
            addDescriptorTypes(referencedTypes, field.desc);
            addDescriptorTypes(referencedTypes, field.signature);
            addAnnotationDescs(referencedTypes, field.visibleAnnotations);
            addAnnotationDescs(referencedTypes, field.invisibleAnnotations);
        }

        for (MethodNode method : node.methods) {
            addDescriptorTypes(referencedTypes, method.desc);
            addDescriptorTypes(referencedTypes, method.signature);
            addAnnotationDescs(referencedTypes, method.visibleAnnotations);
            addAnnotationDescs(referencedTypes, method.invisibleAnnotations);

            if (method.exceptions != null) {
                addInternalNames(referencedTypes, method.exceptions);
            }

            if (method.instructions != null) {
                // TypeInsnNode covers NEW, ANEWARRAY, CHECKCAST and INSTANCEOF, whose operand may
                // be an internal name or an array descriptor; getObjectType accepts both. For
                // invokedynamic only the call-site descriptor is read, not bootstrap arguments.
                for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof TypeInsnNode typeInsn) {
                        addType(referencedTypes, Type.getObjectType(typeInsn.desc));
                    } else if (insn instanceof FieldInsnNode fieldInsn) {
                        addInternalName(referencedTypes, fieldInsn.owner);
                        addDescriptorTypes(referencedTypes, fieldInsn.desc);
                    } else if (insn instanceof MethodInsnNode methodInsn) {
                        addInternalName(referencedTypes, methodInsn.owner);
                        addDescriptorTypes(referencedTypes, methodInsn.desc);
                    } else if (insn instanceof MultiANewArrayInsnNode multi) {
                        addDescriptorTypes(referencedTypes, multi.desc);
                    } else if (insn instanceof LdcInsnNode ldc) {
                        // Only class-literal constants are types; strings, numbers, handles and
                        // other constants are skipped.
                        if (ldc.cst instanceof Type t) {
                            addType(referencedTypes, t);
                        }
                    } else if (insn instanceof InvokeDynamicInsnNode indy) {
                        addDescriptorTypes(referencedTypes, indy.desc);
                    }
                }
            }
        }

        // Kept apart from referencedTypes as raw "L...;" descriptors so
        // containsClientOnlyAnnotation can compare them exactly.
        List<String> visibleAnnotations = annotationDescs(node.visibleAnnotations);
        List<String> invisibleAnnotations = annotationDescs(node.invisibleAnnotations);

        return new ClassInfo(
                node.name,
                node.superName,
                node.access,
                node.interfaces == null ? List.of() : List.copyOf(node.interfaces),
                visibleAnnotations,
                invisibleAnnotations,
                List.copyOf(referencedTypes)
        );
    }

    private static void addInternalNames(Set<String> out, List<String> names) {
        if (names == null) {
            return;
        }

        for (String name : names) {
            addInternalName(out, name);
        }
    }

    /**
     * Null or blank names are dropped, e.g. the null superName that ASM reports for
     * java/lang/Object.
     */
    private static void addInternalName(Set<String> out, String internalName) {
        if (internalName == null || internalName.isBlank()) {
            return;
        }

        out.add(internalName);
    }

    /**
     * Annotation type descriptors such as "Lfoo/Ann;" are added as "foo/Ann"; element values are
     * not inspected.
     */
    private static void addAnnotationDescs(Set<String> out, List<AnnotationNode> annotations) {
        if (annotations == null) {
            return;
        }

        for (AnnotationNode ann : annotations) {
            if (ann == null || ann.desc == null) {
                continue;
            }

            addDescriptorTypes(out, ann.desc);
        }
    }

    /**
     * Returns an empty immutable list for no annotations, otherwise a new list that skips null
     * entries and descriptors.
     */
    private static List<String> annotationDescs(List<AnnotationNode> annotations) {
        if (annotations == null || annotations.isEmpty()) {
            return List.of();
        }

        List<String> result = new ArrayList<>(annotations.size());
        for (AnnotationNode ann : annotations) {
            if (ann != null && ann.desc != null) {
                result.add(ann.desc);
            }
        }

        return result;
    }

    /**
     * Tries method descriptor, then field descriptor, then generic signature, each excluding
     * generic markers, so "(Ljava/lang/String;I)V" adds only java/lang/String while any string
     * containing '<' or ':' goes to SignatureReader. Malformed input is swallowed, keeping
     * whatever names were added before the error.
     */
    private static void addDescriptorTypes(Set<String> out, String descOrSignature) {
        if (descOrSignature == null || descOrSignature.isBlank()) {
            return;
        }

        try {
            if (looksLikeMethodDescriptor(descOrSignature)) {
                Type methodType = Type.getMethodType(descOrSignature);
                addType(out, methodType.getReturnType());
                for (Type arg : methodType.getArgumentTypes()) {
                    addType(out, arg);
                }
                return;
            }

            if (looksLikeFieldDescriptor(descOrSignature)) {
                addType(out, Type.getType(descOrSignature));
                return;
            }

            if (looksLikeSignature(descOrSignature)) {
                SignatureReader reader = new SignatureReader(descOrSignature);
                // The base SignatureVisitor returns itself for nested parts, so class types inside
                // type arguments and bounds also reach visitClassType.
                reader.accept(new SignatureVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitClassType(String name) {
                        addInternalName(out, name);
                    }

                    @Override
                    public void visitInnerClassType(String name) {
                        addInternalName(out, name);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recurses into arrays and method types; primitives and void fall to the default case and add
     * nothing. For "[[Lfoo/Bar;" getElementType strips every dimension and foo/Bar is added.
     */
    private static void addType(Set<String> out, Type type) {
        if (type == null) {
            return;
        }

        switch (type.getSort()) {
            case Type.OBJECT -> addInternalName(out, type.getInternalName());
            case Type.ARRAY -> addType(out, type.getElementType());
            case Type.METHOD -> {
                addType(out, type.getReturnType());
                for (Type arg : type.getArgumentTypes()) {
                    addType(out, arg);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Method signatures with type parameters start with '<', and those with generic arguments
     * contain '<', so both are routed to signature parsing instead.
     */
    private static boolean looksLikeMethodDescriptor(String s) {
        return s.startsWith("(") && !looksLikeSignature(s);
    }

    /**
     * charAt(0) is safe because the caller has already rejected null and blank strings. 'V' is
     * included so a bare void descriptor parses without error and is then ignored by addType.
     */
    private static boolean looksLikeFieldDescriptor(String s) {
        char c = s.charAt(0);
        return (c == 'L' || c == '[' || "ZCBSIFJDV".indexOf(c) >= 0) && !looksLikeSignature(s);
    }

    /**
     * '<' marks type arguments and ':' marks formal type parameter bounds, neither of which can
     * appear in a plain descriptor.
     */
    private static boolean looksLikeSignature(String s) {
        return s.indexOf('<') >= 0 || s.indexOf(':') >= 0;
    }

    /**
     * Per-class data produced by readClassInfo and keyed in the scan map by name; all names are
     * internal, slash-separated forms.
     */
    public static final class ClassInfo {
        public final String name;
        public final String superName;
        public final int access;
        public final List<String> interfaces;
        public final List<String> visibleAnnotations;
        public final List<String> invisibleAnnotations;
        /**
         * Deduplicated internal names in first-seen order: supertypes, annotations, signature,
         * fields, then methods with their instructions.
         */
        public final List<String> referencedTypes;

        public ClassInfo(
                String name,
                String superName,
                int access,
                List<String> interfaces,
                List<String> visibleAnnotations,
                List<String> invisibleAnnotations,
                List<String> referencedTypes
        ) {
            this.name = name;
            this.superName = superName;
            this.access = access;
            this.interfaces = interfaces;
            this.visibleAnnotations = visibleAnnotations;
            this.invisibleAnnotations = invisibleAnnotations;
            this.referencedTypes = referencedTypes;
        }
    }

    /**
     * Counters for one scan pass; the classpath scan fills the entry and directory counts, the
     * mods scan fills the mods folder fields.
     */
    private static final class ScanStats {
        int entriesScanned;
        int directoriesScanned;
        int jarsScanned;
        int jarsSkipped;
        int classesRead;
        int failures;
        boolean modsDirExists;
        String modsDir;

        ScanStats() {
            entriesScanned = 0;
            directoriesScanned = 0;
            jarsScanned = 0;
            jarsSkipped = 0;
            classesRead = 0;
            failures = 0;
            modsDirExists = false;
            modsDir = "";
        }
    }

    /**
     * Prevents instantiation of this static utility.
     */
    private TargetClassCollector() {
    }
}
