package com.bratador.instrument;

import com.android.build.gradle.AppExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Entry point of apply plugin: 'bratador'; registers the transform on the app's Android
 * extension, so the app plug-in must be applied first.
 */
public final class BratadorPlugin implements Plugin<Project>
{
    public final void apply(Project project) {
        // getByType throws when the project has no Android app extension, so modules without the
        // app plug-in cannot apply this.
        project.getExtensions().getByType(AppExtension.class).registerTransform(new BratadorTransform(project, new ConsoleLogger()));
    }
}
