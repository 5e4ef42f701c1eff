/*
 * Runs as an Android Gradle build transform over every class input of the full project, rewriting
 * compiled classes with a ClassTransformer and passing all other content through. transform walks
 * each input's directories first, then its jars. Directory files keep their relative path under
 * the output directory, while each jar is rebuilt entry by entry into a new jar. One
 * ClassTransformer is built per invocation and shared by all inputs. BratadorTransformException is
 * rethrown to fail the build; other failures on a single directory file are logged and skipped,
 * and anything else escaping the loop is logged and wrapped in RuntimeException.
 */
package com.bratador.instrument;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;

public final class BratadorTransform extends Transform
{
    private Project          project;
    private Logger           logger;
    private ClassTransformer transformer;

    public BratadorTransform(Project project, Logger logger) {
        this.project = project;
        this.logger = logger;
    }

    public final String getName() {
        return "BratadorTransformImpl";
    }

    public final Set getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    /**
     * Full project scope brings subproject outputs and external library jars in as inputs as well,
     * which is why jars are handled beside directories.
     */
    public final Set getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    /**
     * Returning false means each run receives every input and must write the complete output, so
     * no input status is checked below.
     */
    public final boolean isIncremental() {
        return false;
    }

    public final void transform(TransformInvocation invocation) {
        Collection inputs = invocation.getInputs();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();

        try {
            // Construction loads the properties config and the agent version, and a missing config
            // resource ends the JVM, so this happens only when a transform actually runs.
            this.transformer = new ClassTransformer(this.logger);
            Iterator inputIterator = inputs.iterator();

            while(inputIterator.hasNext()) {
                TransformInput input = (TransformInput)inputIterator.next();
                Iterator iterator = input.getDirectoryInputs().iterator();

                while(iterator.hasNext()) {
                    DirectoryInput directoryInput = (DirectoryInput)iterator.next();
                    String message = "directoryInput   ------  开始遍历目录 " + directoryInput;
                    this.logger.beginSection();
                    // The provider derives the location from the input's name, content types and
                    // scopes with DIRECTORY format; mkdirs ensures it exists even for an input
                    // with no files.
                    File outputDir = outputProvider.getContentLocation(directoryInput.getName(), directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                    outputDir.mkdirs();
                    String outputPath = outputDir.getAbsolutePath();
                    String inputPath = directoryInput.getFile().getAbsolutePath();
                    Iterator fileIterator = FileUtils.getAllFiles(directoryInput.getFile()).iterator();

                    while(fileIterator.hasNext()) {
                        File inputFile = (File)fileIterator.next();
                        // inputPath has no trailing separator, so the relative part keeps its
                        // leading one, e.g. input /a/classes and file /a/classes/com/X.class give
                        // /com/X.class, which new File(outputPath, ...) places under the output
                        // directory.
                        String relativePath = inputFile.getAbsolutePath().substring(inputPath.length());
                        File outputFile = new File(outputPath, relativePath);
                        // Parent directories are made for every file, class or not, before
                        // anything is written there.
                        outputFile.getParentFile().mkdirs();
                        if (relativePath.endsWith(".class")) {
                            try {
                                // transformFile copies unchanged bytes and returns false when
                                // nothing was rewritten, so a false result still leaves the class
                                // in the output; it also returns false instead of throwing on read
                                // or write errors.
                                if (this.transformer.transformFile(inputFile, outputFile)) {
                                    message = "transformed class file directoryInputFile:" + inputFile + " to newDirectoryInputFile:" + outputFile + " [success]";
                                    this.logger.beginSection();
                                }
                            } catch (BratadorTransformException e) {
                                throw e;
                            } catch (Exception e) {
                                // Any other failure is logged and the walk moves on to the next
                                // file.
                                this.logger.logError(e);
                            }
                        } else {
                            try {
                                org.apache.commons.io.FileUtils.copyFile(inputFile, outputFile);
                            } catch (IOException e) {
                                this.logger.logError(e);
                            }
                        }
                    }
                }

                iterator = input.getJarInputs().iterator();

                while(iterator.hasNext()) {
                    JarInput jarInput = (JarInput)iterator.next();
                    String message = "jarInput   ------  开始遍历jar文件:" + jarInput;
                    this.logger.beginSection();
                    // Output jars are named by the MD5 hex of the input's absolute path, so two
                    // jars with the same file name in different folders get separate outputs, and
                    // one jar keeps the same name across runs.
                    String jarName = DigestUtils.md5Hex(jarInput.getFile().getAbsolutePath());
                    File outputJar = outputProvider.getContentLocation(jarName, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                    outputJar.getParentFile().mkdirs();
                    // Any jar already at that location is removed before the new one is written.
                    if (outputJar.exists()) {
                        outputJar.delete();
                    }

                    try {
                        ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(outputJar));

                        try {
                            ZipInputStream zipInput = new ZipInputStream(new FileInputStream(jarInput.getFile()));

                            try {
                                ZipEntry nextEntry;
                                while((nextEntry = zipInput.getNextEntry()) != null) {
                                    // Only the name, comment and extra field are carried over;
                                    // size, CRC and compressed size are left unset, so
                                    // ZipOutputStream computes them for rewritten class bytes
                                    // whose length differs.
                                    ZipEntry newEntry = new ZipEntry(nextEntry.getName());
                                    newEntry.setComment(nextEntry.getComment());
                                    newEntry.setExtra(nextEntry.getExtra());
                                    zipOutput.putNextEntry(newEntry);
                                    // transformStream reads the current entry to its end from
                                    // zipInput and writes either rewritten or original bytes into
                                    // the open output entry; the next putNextEntry and
                                    // getNextEntry calls close both sides of it.
                                    if (!nextEntry.isDirectory() && nextEntry.getName().endsWith(".class")) {
                                        if (this.transformer.transformStream(zipInput, zipOutput)) {
                                            message = "transforming jar entry: " + nextEntry.getName();
                                            this.logger.beginSection();
                                        }
                                    } else {
                                        // Directory entries have no data, so this copies nothing
                                        // for them; other resources are copied byte for byte.
                                        IOUtils.copy(zipInput, zipOutput);
                                    }
                                }
                            } finally {
                                zipInput.close();
                            }
                        } finally {
                            // Closing zipOutput writes the jar's central directory, so it must run
                            // even when reading fails part way.
                            zipOutput.close();
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        } catch (BratadorTransformException e) {
            throw e;
        } catch (Exception e) {
            this.logger.logError(e);
            // transform declares no checked exceptions, so wrapping in RuntimeException is what
            // fails the build here.
            throw new RuntimeException(e);
        }

    }
}
