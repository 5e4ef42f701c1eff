/*
 * Builds two lookup maps, for replace and hook rules, from keys in the bundled properties file
 * prefixed REPLACE_METHOD: and HOOK_METHOD:, and holds process-wide settings read by other
 * classes: a verbose flag and the set of excluded class-name parts. Each map goes from a method
 * key to a set of MethodReference parsed from the property value. A key that names a class yields
 * 'Class.method:desc', one without a dot yields 'method:desc'.
 */
package com.bratador.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Loads method rules from /bratador_config.properties on the classpath; a missing or unreadable
 * file ends the JVM with exit code 1.
 */
public class TransformConfig
{
    /**
     * Static and mutable, shared by every instance; ConsoleLogger checks it.
     */
    public static boolean verbose = false;
    /**
     * Static and shared across instances; it holds internal names with slashes, matched as
     * substrings by ClassTransformer.
     */
    public static final Set excludedPackages;
    private final Map replaceMethods;
    private final Map hookMethods;
    private Logger logger;

    TransformConfig(Logger logger) {
        this.logger = logger;
        // Loading runs in the constructor, so each new config, and thus each new ClassTransformer,
        // reads the resource again.
        Map properties = this.loadConfiguration();
        this.replaceMethods = this.collectMethods(properties, "REPLACE_METHOD:");
        this.hookMethods = this.collectMethods(properties, "HOOK_METHOD:");
    }
    private Map loadConfiguration() {
        Properties properties = new Properties();
        // The leading slash looks the file up from the classpath root rather than this class's
        // package.
        URL resource = TransformConfig.class.getResource("/bratador_config.properties");
        if (resource == null) {
            this.logger.logMessage("Unable to find the type map");
            // exit does not return, so the null resource is never used below.
            System.exit(1);
        }

        InputStream stream = null;

        Map result;
        try {
            stream = resource.openStream();
            properties.load(stream);
            // Properties is a Map, so it is returned as is, with string keys and values.
            result = properties;
        } catch (Exception e) {
            this.logger.logError(e);
            System.exit(1);
            return null;
       } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    private Map collectMethods(Map properties, String prefix) {
        Set entries = properties.entrySet();
        HashMap methods = new HashMap();
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            StringBuilder entryMessage = (new StringBuilder()).append("TransformConfig entry.getKey():").append(entry.getKey()).append("     entry.getValue():").append(entry.getValue());
            this.logger.beginSection();
            String key = (String)entry.getKey();
            // Only keys with the given prefix count; the rest of the key is the method being
            // matched and the value is parsed as a MethodReference.
            if (key.startsWith(prefix)) {
                String realValue = key.substring(prefix.length());
                String message = "TransformConfig realValue:" + realValue;
                this.logger.beginSection();
                String value = (String)entry.getValue();
                MethodReference reference = MethodReference.parse(value);
                String methodKey;
                // A dot means the key names a class too, e.g. 'REPLACE_METHOD:a.B.run(I)V' gives
                // key 'a.B.run:(I)V' and sets 'a.B' as the target class of the value's reference.
                if (realValue.contains(".")) {
                    MethodReference original = MethodReference.parse(realValue);
                    methodKey = MessageFormat.format("{0}.{1}:{2}", original.getClassName(), original.getMethodName(), original.getDescriptor());
                    message = "parse myClassBean.REPLACE_METHOD(className):" + original.getClassName();
                    this.logger.beginSection();
                    reference.setTargetClass(original.getClassName());
                } else {
                    // Without a dot everything before the first '(' is the method name, e.g.
                    // 'run(I)V' gives 'run:(I)V'; with no '(' indexOf is -1, substring throws and
                    // construction fails.
                    int parenIndex = realValue.indexOf("(");
                    String methodName = realValue.substring(0, parenIndex);
                    String descriptor = realValue.substring(parenIndex);
                    methodKey = MessageFormat.format("{0}:{1}", methodName, descriptor);
                }

                HashSet references;
                // Only the first entry met for a key, in the map's iteration order, is stored; a
                // later entry with the same key adds nothing.
                if (!methods.containsKey(methodKey)) {
                    references = new HashSet();
                    references.add(reference);
                    methods.put(methodKey, references);
                }
            }
        }

        return methods;
    }
    static {
        excludedPackages = new HashSet(Arrays.asList("com/bratador/analysis", "android/arch/lifecycle/ReportFragment"));
        new HashSet(Arrays.asList("com/bratador/sample/MyAppCompatActivity"));
    }
}
