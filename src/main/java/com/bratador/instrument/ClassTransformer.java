/*
 * Rewrites single class files with ASM and reports whether new bytes were written. transformFile
 * and transformStream wrap transformBytes, which reads the class name in a light first pass and
 * then picks a visitor chain: com/bratador/analysis SDK classes get the SDK version visitor,
 * excluded packages are left alone, and all other classes go through the lifecycle and fragment
 * hook visitors. A single TransformContext is reused for every class, so transformBytes resets it
 * first and reads its instrumented flag afterwards, and the instance holds per-class state between
 * calls. The constructor also reads the Agent-Version attribute from the manifest of the jar this
 * class was loaded from.
 */
package com.bratador.instrument;

import com.bratador.hook.ClassNameVisitor;
import com.bratador.hook.FragmentHookClassVisitor;
import com.bratador.hook.LifecycleClassVisitor;
import com.bratador.hook.ClassInfoVisitor;
import com.bratador.hook.SdkVersionClassVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

public final class ClassTransformer
{
    private final TransformContext context;
    private final Logger           logger;
    /**
     * Static, so the value read by the most recently built instance is shared by all; it keeps its
     * empty value when reading the manifest throws.
     */
    private static String agentVersion = "";
    /**
     * Internal name form with slashes, as ASM types use.
     */
    public static Type AOP_INTERCEPTOR_TYPE = Type.getObjectType("com/bratador/analysis/AopInterceptor");

    ClassTransformer(Logger logger) {
        logger.beginSection();
        this.logger = logger;
        this.context = new TransformContext(new TransformConfig(logger), logger);

        try {
            // The code source location is the jar holding this class; URL encoding in its path is
            // undone before opening. If the class is not loaded from a jar, opening fails and the
            // IOException is only printed.
            String jarPath = (new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath())).getCanonicalPath();
            String decodedPath = URLDecoder.decode(jarPath, "UTF-8");
            JarInputStream jarStream = new JarInputStream(new FileInputStream(decodedPath));

            try {
                agentVersion = jarStream.getManifest().getMainAttributes().getValue("Agent-Version");
            } catch (Throwable e) {
                logger.logError(e);
            } finally {
                try {
                    jarStream.close();
                } catch (Throwable e) {
                    logger.logError(e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static String getAgentVersion() {
        return agentVersion;
    }

    /**
     * Matches anywhere in the name, not only at the start, e.g. 'x/com/bratador/analysis/Y' also
     * contains an excluded entry.
     */
    private static boolean matchesExcludedPackage(String className) {
        Iterator it = TransformConfig.excludedPackages.iterator();
        while (it.hasNext()) {
            String prefix = (String)it.next();
            if (className.indexOf(prefix) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when rewritten bytes were written; on a null result the input is copied
     * through unchanged and false is returned, so output is never left empty on that path. Read and
     * write errors are thrown.
     */
    public final boolean transformStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            byte[] original = IOUtils.toByteArray(inputStream);
            byte[] transformed = this.transformBytes(original);
            if (transformed != null) {
                IOUtils.write(transformed, outputStream);
                return true;
            } else {
                IOUtils.write(original, outputStream);
            }
        } catch (IOException e) {
            throw e;
        }

        return false;
    }

    /**
     * Any failure, including open or close errors, yields false rather than an exception, except a
     * BratadorTransformException, which is thrown on to stop the build.
     */
    public final boolean transformFile(File inFile, File outFile) {
        try {
            FileInputStream inputStream = new FileInputStream(inFile);

            boolean transformed;
            try {
                FileOutputStream outputStream = new FileOutputStream(outFile);
                try {
                    transformed = this.transformStream(inputStream, outputStream);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

            return transformed;
        } catch (BratadorTransformException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] transformBytes(byte[] classfileBuffer) {
        String className = "an unknown class";

        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            // Stack sizes and frames are recalculated after injected code.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            // Clears names and flags left from the previous class; without it a class no visitor
            // changed could still read as instrumented.
            this.context.reset();
            // This pass only needs the header for the class name.
            reader.accept(new ClassNameVisitor(this.context), ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            className = this.context.getClassName();
            // A prefix check on the internal name, so 'com/bratador/analysisX' also takes this
            // branch.
            if (className.startsWith("com/bratador/analysis")) {
                String message = "transform bratador sdk: " + className;
                this.logger.beginSection();
                // Chain order is reader, then ClassInfoVisitor, then this SDK visitor, then the
                // writer.
                SdkVersionClassVisitor sdkVisitor = new SdkVersionClassVisitor(writer, this.context, "getProjectId", "getUrlScheme");
                // Frames are rebuilt by the writer.
                reader.accept(new ClassInfoVisitor(sdkVisitor, this.context), ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
                // Returning null when nothing was marked makes the caller keep the original bytes
                // rather than the writer's re-encoded copy.
                return this.context.isInstrumented() ? writer.toByteArray() : null;
            } else if (matchesExcludedPackage(className)) {
                return null;
            } else {
                FragmentHookClassVisitor fragmentVisitor = new FragmentHookClassVisitor(writer, this.context);
                // Visitors are built back to front, so events flow ClassInfoVisitor, then
                // LifecycleClassVisitor, then FragmentHookClassVisitor, then the writer.
                LifecycleClassVisitor lifecycleVisitor = new LifecycleClassVisitor(fragmentVisitor, this.context);
                reader.accept(new ClassInfoVisitor(lifecycleVisitor, this.context), ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
                return this.context.isInstrumented() ? writer.toByteArray() : null;
            }
        } catch (BratadorTransformException e) {
            StringBuilder message = (new StringBuilder()).append("An error occurred while transforming BratadorTransformException").append(className).append(".\n").append(e.getMessage());
            this.logger.logError(e);
            e.printStackTrace();
            // Logged and rethrown so the build stops.
            throw e;
        } catch (Throwable e) {
            StringBuilder message = (new StringBuilder()).append("An error occurred while transforming ").append(className).append(".\n").append(e.getMessage());
            this.logger.logError(e);
            // Any other error, such as a malformed class, is logged and null makes the caller pass
            // the input through unchanged; className still reads 'an unknown class' if the name
            // pass had not completed.
            return null;
        }
    }
}
