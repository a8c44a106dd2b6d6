/*
 * Registers the archiveExtract container of named sources and gives each source its own extraction
 * task, with inputs wired lazily from that source. An aggregate task depends on every extraction
 * task. When the Java plugin is present, each task's output directory becomes a main resources
 * folder. Resource processing then picks up the extracted files and depends on the extraction.
 * Dependency-notation archives are resolved only when the task's archive property is read.
 */
package no.melvevia.archive.extract;

import java.io.File;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskProvider;

public class ArchiveExtractPlugin implements Plugin<Project> {

  static final String EXTENSION_NAME = "archiveExtract";
  static final String LIFECYCLE_TASK_NAME = "extractArchives";

  @Override
  public void apply(Project project) {
    ObjectFactory objectFactory = project.getObjects();

    // The factory passes the element name to the injected constructor, so each source knows its
    // own name.
    NamedDomainObjectContainer<ArchiveExtractExtension> container =
        project.container(
            ArchiveExtractExtension.class,
            name -> objectFactory.newInstance(ArchiveExtractExtension.class, name));

    project.getExtensions().add(EXTENSION_NAME, container);

    // Lifecycle task that aggregates all extraction tasks
    TaskProvider<Task> lifecycleTask =
        project
            .getTasks()
            .register(
                LIFECYCLE_TASK_NAME,
                task -> {
                  task.setGroup(ExtractArchiveTask.TASK_GROUP);
                  task.setDescription("Extracts all configured archives");
                });

    // all(...) runs for sources already present and for those added later, so every source gets a
    // task whatever order the script declares them in.
    container.all(
        source -> {
          String taskName = ExtractArchiveTask.taskName(source.getName());

          TaskProvider<ExtractArchiveTask> extractTask =
              project
                  .getTasks()
                  .register(
                      taskName,
                      ExtractArchiveTask.class,
                      task -> {
                        task.setGroup(ExtractArchiveTask.TASK_GROUP);
                        task.setDescription("Extracts files from " + source.getName() + " archive");

                        // Resolve the archive lazily, either from a dependency notation or a file
                        task.getArchiveFile()
                            .set(project.getLayout().file(project.provider(() -> resolveArchiveFile(project, source))));

                        // The provider returns the source's own mapping object, so later additions
                        // in the files block still reach the task.
                        task.getFileMapping().set(project.provider(source::getFileMapping));
                        task.getIncludePatterns().set(source.getIncludes());
                        // The label is the notation string, such as "group:name:version", or the
                        // archive's file name. It appears only in validation error messages.
                        task.getSourceLabel()
                            .set(
                                project.provider(
                                    () ->
                                        source.isDependencyNotation()
                                            ? source.getDependencyNotation()
                                            : source.getFileSource().getName()));
                        // into is resolved against the project directory, so the default gives
                        // <projectDir>/src/main/resources.
                        task.getOutputDirectory()
                            .set(source.getInto().map(into -> project.getLayout().getProjectDirectory().dir(into)));
                      });

          // Wiring the dependency inside configure keeps the aggregate task lazy, so this runs
          // only if the aggregate task is realized.
          lifecycleTask.configure(task -> task.dependsOn(extractTask));
        });

    // Hook output directories into Java main source set resources
    project
        .getPlugins()
        .withType(
            JavaPlugin.class,
            javaPlugin -> {
              SourceDirectorySet mainResources =
                  project.getExtensions().getByType(JavaPluginExtension.class)
                      .getSourceSets().getByName(SourceSet.MAIN_SOURCE_SET_NAME)
                      .getResources();

              container.all(
                  source -> {
                    String taskName = ExtractArchiveTask.taskName(source.getName());
                    // flatMap over the named task provider makes the resource folder carry a
                    // dependency on the extraction task without creating the task eagerly.
                    mainResources.srcDir(
                        project
                            .getTasks()
                            .named(taskName, ExtractArchiveTask.class)
                            .flatMap(ExtractArchiveTask::getOutputDirectory));
                  });
            });
  }

  private File resolveArchiveFile(Project project, ArchiveExtractExtension source) {
    if (source.isDependencyNotation()) {
      // The detached, non-transitive configuration resolves only the named artifact without adding
      // it to any project configuration. The first file of the result is used as the archive.
      Dependency dependency = project.getDependencies().create(source.getDependencyNotation());
      Configuration detached = project.getConfigurations().detachedConfiguration(dependency);
      detached.setTransitive(false);
      return detached.getFiles().iterator().next();
    }
    return source.getFileSource();
  }
}
