/*
 * Tests the class rewriter and the Gradle transform end to end. Each test builds small class files
 * with an ASM ClassWriter. It pushes them through ClassTransformer.transformStream or through
 * BratadorTransform.transform, driven by proxy fakes of the transform API, then reads the result
 * back as a ClassNode. Method bodies are flattened by code() into lists of opcodes, call targets
 * and constants, so each expected instruction sequence can be compared as one list.
 */
package com.bratador.instrument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Runs against the packaged jar (failsafe), whose manifest holds the Agent-Version.
 */
public class BratadorTransformIT {

    /**
     * Internal name with slashes; it is the class name given to makeClass and the owner prefix of
     * the SDK call strings that code() produces.
     */
    private static final String SDK = "com/bratador/analysis/AopInterceptor";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the files of one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transformRewritesClassesInFoldersAndJarsAndCopiesOtherFiles() throws Exception {
        byte[] activity = makeClass("app/Main", "android/app/Activity", null, "onResume()V");
        File in = tmp.newFolder("in");
        new File(in, "app").mkdirs();
        Files.write(new File(in, "app/Main.class").toPath(), activity);
        Files.write(new File(in, "app/data.txt").toPath(), "data".getBytes());
        File jar = writeJar("lib/Main.class", activity, "lib/data.txt", "data".getBytes());

        File out = runTransform(in, jar);

        // The transformed bytes from the stream path are the reference: first they must differ
        // from the input, then the folder copy and the jar entry must both match them byte for
        // byte.
        byte[] rewritten = transform(activity);
        assertFalse(Arrays.equals(activity, rewritten));
        assertArrayEquals(rewritten, Files.readAllBytes(new File(out, "classes/app/Main.class").toPath()));
        assertEquals("data", new String(Files.readAllBytes(new File(out, "classes/app/data.txt").toPath())));
        // The jar output is found by suffix because its name comes from JarInput.getName, which
        // the fake leaves unanswered, so runTransform builds it as "null.jar".
        File[] jars = out.listFiles((dir, name) -> name.endsWith(".jar"));
        assertEquals(1, jars.length);
        Map entries = readJar(jars[0]);
        assertArrayEquals(rewritten, (byte[]) entries.get("lib/Main.class"));
        assertEquals("data", new String((byte[]) entries.get("lib/data.txt")));
        File cut = tmp.newFile();
        // Keeping only the first 60 bytes gives a broken archive; the transform must fail with a
        // RuntimeException whose cause is the IOException.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(jar.toPath()), 60));
        RuntimeException e = assertThrows(RuntimeException.class, () -> runTransform(in, cut));
        assertTrue(e.getCause() instanceof IOException);
    }

    @Test
    public void activityCallsTheSdkFirstAndGetsTheMissingMethods() throws Exception {
        ClassNode c = read(transform(makeClass("app/Main", "android/app/Activity", null, "onResume()V")));

        // The input onResume only returns, so the SDK call before RETURN shows the call is
        // inserted at the start of the body. Labels and frames do not appear in code().
        assertEquals(Arrays.asList(ALOAD, SDK + ".agentOnResumeEvent", RETURN), code(c, "onResume"));
        assertEquals(Arrays.asList(ALOAD, SDK + ".agentOnPauseEvent", ALOAD, "android/app/Activity.onPause", RETURN),
                code(c, "onPause"));
        // IFEQ jumps past ICONST_1/IRETURN when getStartMarkStatus gives 0, so the touch goes to
        // super. Any other value returns true without calling super.
        assertEquals(Arrays.asList(ALOAD, ALOAD, SDK + ".agentDispatchTouchEvent", SDK + ".getStartMarkStatus",
                IFEQ, ICONST_1, IRETURN, ALOAD, ALOAD, "android/app/Activity.dispatchTouchEvent", IRETURN),
                code(c, "dispatchTouchEvent"));
    }

    @Test
    public void fragmentCallsTheSdkAndAddedMethodsCallSuperFirst() throws Exception {
        ClassNode c = read(transform(makeClass("app/Page", "android/app/Fragment", null, "onPause()V")));

        assertEquals(Arrays.asList(ALOAD, SDK + ".onFragmentPause", RETURN), code(c, "onPause"));
        // In the added fragment methods, super is called before the SDK, the opposite of the
        // activity's added onPause.
        assertEquals(Arrays.asList(ALOAD, "android/app/Fragment.onResume", ALOAD, SDK + ".onFragmentResume", RETURN),
                code(c, "onResume"));
        assertEquals(Arrays.asList(ALOAD, ILOAD, "android/app/Fragment.setUserVisibleHint",
                ALOAD, ILOAD, SDK + ".setFragmentUserVisibleHint", RETURN), code(c, "setUserVisibleHint"));
    }

    @Test
    public void sdkIsStartedAndReturnsTheConstants() throws Exception {
        ClassNode c = read(transform(makeClass(SDK, "java/lang/Object", "1.0.0",
                "isStartAgent()Z", "getProjectId()Ljava/lang/String;", "getUrlScheme()Ljava/lang/String;")));

        // Only the first two instructions are compared, so whatever follows the inserted return is
        // not asserted.
        assertEquals(Arrays.asList(ICONST_1, IRETURN), code(c, "isStartAgent").subList(0, 2));
        // code() lists an ldc by its constant value, so this checks the string that the rewritten
        // getProjectId returns.
        assertEquals(Arrays.asList("getProjectId", ARETURN), code(c, "getProjectId").subList(0, 2));
        assertEquals(Arrays.asList("getUrlScheme", ARETURN), code(c, "getUrlScheme").subList(0, 2));
    }

    @Test
    public void sdkOfAnotherVersionStopsTheBuildFromAFolderOrAJar() throws Exception {
        byte[] sdk = makeClass(SDK, "java/lang/Object", "0.9", "isStartAgent()Z");
        File in = tmp.newFile("AopInterceptor.class");
        Files.write(in.toPath(), sdk);

        BratadorTransformException e = assertThrows(BratadorTransformException.class,
                () -> new ClassTransformer(new ConsoleLogger()).transformFile(in, tmp.newFile()));
        // The message must name both the expected version and the found one, each in brackets.
        assertTrue(e.getMessage(), e.getMessage().contains("[1.0.0]") && e.getMessage().contains("[0.9]"));
        File jar = writeJar(SDK + ".class", sdk);
        // From a jar the version error comes through unwrapped, unlike the IOException of the
        // broken jar.
        assertThrows(BratadorTransformException.class, () -> runTransform(tmp.newFolder(), jar));
    }

    @Test
    public void excludedOtherAndBrokenClassesComeOutUnchanged() throws Exception {
        // The test's own compiled class, which extends Object, is a valid class that neither rule
        // should touch.
        byte[] plain = IOUtils.toByteArray(getClass().getResourceAsStream("BratadorTransformIT.class"));
        // Two library fragments that the rules are expected to skip, the plain class, and three
        // bytes that are no class file. All four must come back unchanged.
        List unchanged = Arrays.asList(
                makeClass("android/arch/lifecycle/ReportFragment", "android/app/Fragment", null, "onPause()V"),
                makeClass("android/support/v4/app/DialogFragment", "android/support/v4/app/Fragment", null, "onPause()V"),
                plain,
                new byte[] {1, 2, 3});
        for (Object bytes : unchanged) {
            assertArrayEquals((byte[]) bytes, transform((byte[]) bytes));
        }
    }

    @Test
    public void rulesFileLoadsAndMethodReferencesParse() {
        assertNotNull(TransformConfig.class.getResource("/bratador_config.properties"));
        new TransformConfig(new ConsoleLogger());

        MethodReference full = MethodReference.parse("a.B.m(I)V");
        assertEquals(Arrays.asList("a.B", "m", "(I)V"),
                Arrays.asList(full.getClassName(), full.getMethodName(), full.getDescriptor()));
        assertEquals("", MethodReference.parse("a.B.m").getDescriptor());
        RuntimeException e = assertThrows(RuntimeException.class, () -> MethodReference.parse("m(I)V"));
        assertEquals("Error parsing m(I)V", e.getMessage());
    }

    private static byte[] transform(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ClassTransformer(new ConsoleLogger()).transformStream(new ByteArrayInputStream(in), out);
        return out.toByteArray();
    }

    /**
     * A class whose methods, given as name and descriptor, return at once; sdkVersion, when set,
     * becomes a SDK_VERSION constant.
     */
    private static byte[] makeClass(String name, String superName, String sdkVersion, String... methods) {
        // COMPUTE_MAXS lets ASM compute stack and locals, which is why visitMaxs(0, 0) below is
        // enough.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_7, ACC_PUBLIC, name, null, superName, null);
        if (sdkVersion != null) {
            // A static final String with a value is written as a ConstantValue attribute, which
            // the transformer reads as the SDK version.
            cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "SDK_VERSION", "Ljava/lang/String;", null, sdkVersion);
        }
        for (String method : methods) {
            // "isStartAgent()Z" splits at the first parenthesis into the name "isStartAgent" and
            // the descriptor "()Z".
            int paren = method.indexOf('(');
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, method.substring(0, paren), method.substring(paren), null, null);
            mv.visitCode();
            Type type = Type.getReturnType(method.substring(paren));
            if (type.getSort() != Type.VOID) {
                // The tests use only boolean and object returns: null for objects and int 0 for
                // boolean.
                mv.visitInsn(type.getSort() == Type.OBJECT ? ACONST_NULL : ICONST_0);
            }
            // getOpcode maps IRETURN to the matching return for the type: IRETURN for Z, ARETURN
            // for an object, RETURN for void.
            mv.visitInsn(type.getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
        }
        return cw.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /**
     * The method's instructions: calls as owner.name, constants as their value, others as opcodes.
     */
    private static List code(ClassNode c, String name) {
        List code = new ArrayList();
        for (Object m : c.methods) {
            MethodNode method = (MethodNode) m;
            if (!method.name.equals(name)) {
                continue;
            }
            // Every method with this name is appended in turn, so overloads would yield one
            // combined list.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode) {
                    code.add(((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                } else if (insn instanceof LdcInsnNode) {
                    code.add(((LdcInsnNode) insn).cst);
                } else if (insn.getOpcode() >= 0) {
                    code.add(insn.getOpcode());
                }
            }
        }
        return code;
    }

    private File writeJar(Object... namesAndBytes) throws Exception {
        File jar = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // Arguments come in pairs of entry name and content, so an odd count would fail on the
            // missing content.
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return jar;
    }

    private static Map readJar(File jar) throws Exception {
        Map entries = new HashMap();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // toByteArray reads the zip stream only up to the end of the current entry.
                entries.put(entry.getName(), IOUtils.toByteArray(zip));
            }
        }
        return entries;
    }

    /**
     * Runs BratadorTransform as the Android build does, on one class folder and one jar; returns
     * the output folder.
     */
    private File runTransform(File dir, File jar) throws Exception {
        File out = tmp.newFolder();
        // getContentLocation(name, types, scopes, format). The folder input named "classes" maps
        // to out/classes, and a JAR output gets the ".jar" suffix.
        TransformOutputProvider provider = fake(TransformOutputProvider.class, "getContentLocation",
                (Function<Object[], File>) args -> new File(out, args[0] + (args[3] == Format.JAR ? ".jar" : "")));
        TransformInput input = fake(TransformInput.class,
                "getDirectoryInputs", Collections.singleton(fake(DirectoryInput.class, "getName", "classes", "getFile", dir)),
                "getJarInputs", Collections.singleton(fake(JarInput.class, "getFile", jar)));
        // No Gradle project is passed, and the invocation reports a full, non-incremental build.
        new BratadorTransform(null, new ConsoleLogger()).transform(fake(TransformInvocation.class,
                "getInputs", Collections.singleton(input), "getOutputProvider", provider, "isIncremental", false));
        return out;
    }

    /**
     * An implementation of the interface that answers each method named in answers with the value
     * after it, applying it to the arguments when it is a Function, and any other with null.
     */
    private static <T> T fake(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                // Answers are matched by method name alone, so all overloads of a name share one
                // answer.
                if (answers[i].equals(method.getName())) {
                    // A Function gets the raw argument array of the call, as getContentLocation
                    // above uses it.
                    return answers[i + 1] instanceof Function ? ((Function) answers[i + 1]).apply(args) : answers[i + 1];
                }
            }
            return null;
        }));
    }
}
