/*
 * Tests the archive-extract Gradle plugin by building a project on a fresh temporary folder with
 * ProjectBuilder, applying the plugin and adding named sources to the archiveExtract container.
 * Each test then runs a source's extract task by executing its actions. Helpers write small zip
 * archives and list the extracted tree as sorted relative paths, so results compare as plain
 * lists. Cases cover task registration, configuration from a build script, dependency notation
 * resolved through a flatDir repository, include patterns, validation failures and wiring into the
 * java plugin's resources.
 */
package no.melvevia.archive.extract;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.GradleException;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveExtractPluginTest {

  /**
   * JUnit makes a new folder for each test and it serves as the project directory, so relative
   * paths such as 'docs.zip' or "out" resolve against it.
   */
  @TempDir File dir;

  @Test
  void sourceAddedAfterApplyGetsTaskUnderExtractArchives() {
    Project project = project();
    Task lifecycle = project.getTasks().getByName("extractArchives");

    // The source is created only after the plugin is applied, which checks that later additions
    // still get a task, named from the source as docs gives extractDocsArchive.
    sources(project).create("docs");

    Task extract = project.getTasks().getByName("extractDocsArchive");
    assertEquals("archive-extract", extract.getGroup());
    assertTrue(lifecycle.getTaskDependencies().getDependencies(lifecycle).contains(extract));
  }

  @Test
  void buildScriptRenamesKeepsAndSkipsIntoMainResources() throws IOException {
    // The empty "docs/" folder entry needs no mapping, while each of the three files is covered by
    // exactly one of rename, keep or skip, so the run does not fail on unmapped entries.
    zip("docs.zip", "docs/", "docs/guide.md", "docs/api/index.html", "docs/draft.md");
    File script = new File(dir, "build.gradle");
    Files.writeString(
        script.toPath(),
        String.join(
            "\n",
            "archiveExtract {",
            "  docs {",
            "    from file('docs.zip')",
            "    files {",
            "      rename 'docs/guide.md', 'guide/index.md'",
            "      keep 'docs/api/index.html'",
            "      skip 'docs/draft.md'",
            "    }",
            "  }",
            "}"));
    Project project = project();
    project.apply(Map.of("from", script));

    run(project, "extractDocsArchive");

    Path resources = dir.toPath().resolve("src/main/resources");
    // With no into, output lands in src/main/resources: rename gives the exact target path, keep
    // places docs/api/index.html as index.html, and the skipped draft.md is absent.
    assertEquals(List.of("guide/index.md", "index.html"), files(resources));
    // File contents equal the entry name, so this proves guide/index.md was copied from
    // docs/guide.md.
    assertEquals("docs/guide.md", Files.readString(resources.resolve("guide/index.md")));
    assertEquals("docs/api/index.html", Files.readString(resources.resolve("index.html")));
  }

  @Test
  void dependencyNotationResolvesFromFlatDirIntoGivenFolder() throws IOException {
    // The flatDir repository finds the notation com.example:manual:1.0@zip as a file named
    // manual-1.0.zip inside repo.
    zip("repo/manual-1.0.zip", "manual/index.html");
    Project project = project();
    project.getRepositories().flatDir(repo -> repo.dirs(new File(dir, "repo")));
    ArchiveExtractExtension manual = sources(project).create("manual");
    manual.from("com.example:manual:1.0@zip");
    manual.into("out");
    manual.files(mapping -> mapping.keep("manual/index.html"));

    run(project, "extractManualArchive");

    assertEquals(List.of("index.html"), files(dir.toPath().resolve("out")));
  }

  @Test
  void includePatternsLeaveOtherEntriesUnmappedAndUncopied() throws IOException {
    File archive =
        zip("docs.zip", "docs/guide.md", "notes/readme.txt", "notes/guide.md", "images/logo.png");
    Project project = project();
    ArchiveExtractExtension docs = sources(project).create("docs");
    docs.from(archive);
    docs.into("out");
    // Only entries matching a pattern are checked and copied, so notes/guide.md and
    // images/logo.png need no mapping and raise no error.
    docs.include("docs/*.md");
    docs.include("*.txt");
    docs.files(
        mapping -> {
          mapping.keep("docs/guide.md");
          mapping.rename("notes/readme.txt", "readme.txt");
        });

    run(project, "extractDocsArchive");

    assertEquals(List.of("guide.md", "readme.txt"), files(dir.toPath().resolve("out")));
  }

  @Test
  void validationNamesSourceAndPathsAndCopiesNothing() throws IOException {
    File archive = zip("docs.zip", "a.txt", "b.txt", "c.txt");
    zip("repo/manual-1.0.zip", "a.txt");
    Project project = project();
    project.getRepositories().flatDir(repo -> repo.dirs(new File(dir, "repo")));
    ArchiveExtractExtension docs = sources(project).create("docs");
    docs.from(archive);
    docs.into("out");
    docs.files(mapping -> mapping.keep("a.txt"));
    ArchiveExtractExtension manual = sources(project).create("manual");
    manual.from("com.example:manual:1.0@zip");
    manual.into("out");
    manual.files(
        mapping -> {
          mapping.keep("a.txt");
          mapping.skip("missing.txt");
        });

    // Both sources target "out": docs fails because b.txt and c.txt match no mapping, manual
    // because skip names missing.txt, which the archive lacks.
    String unmapped =
        assertThrows(GradleException.class, () -> run(project, "extractDocsArchive")).getMessage();
    String missing =
        assertThrows(GradleException.class, () -> run(project, "extractManualArchive"))
            .getMessage();

    assertTrue(unmapped.startsWith("Unmapped files found in 'docs.zip'"), unmapped);
    assertTrue(unmapped.contains("  - b.txt\n  - c.txt\n"), unmapped);
    assertTrue(missing.startsWith("Mapped files not found in 'com.example:manual:1.0@zip'"), missing);
    assertTrue(missing.contains("  - missing.txt\n"), missing);
    // The absent folder shows both tasks validate before copying anything.
    assertFalse(new File(dir, "out").exists());
  }

  @Test
  void javaPluginTakesOutputFolderIntoMainResources() {
    Project project = project();
    project.getPluginManager().apply("java");
    sources(project).create("docs", docs -> docs.into("build/docs"));

    SourceSet main =
        project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main");
    Task processResources = project.getTasks().getByName("processResources");

    // The output folder becomes a resources source folder of main, and processResources depends on
    // the extract task so extraction runs first.
    assertTrue(main.getResources().getSrcDirs().contains(new File(dir, "build/docs")));
    assertTrue(
        processResources
            .getTaskDependencies()
            .getDependencies(processResources)
            .contains(project.getTasks().getByName("extractDocsArchive")));
  }

  private Project project() {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    project.getPluginManager().apply("no.melvevia.archive-extract");
    return project;
  }

  @SuppressWarnings("unchecked")
  private static NamedDomainObjectContainer<ArchiveExtractExtension> sources(Project project) {
    // The plugin registers archiveExtract as a container, and the unchecked cast restores its
    // element type that getByName cannot give.
    return (NamedDomainObjectContainer<ArchiveExtractExtension>)
        project.getExtensions().getByName("archiveExtract");
  }

  // ProjectBuilder has no task graph, so a task runs by executing its actions.
  private static void run(Project project, String taskName) {
    // Dependencies of the task are not run here, only its own actions in order.
    Task task = project.getTasks().getByName(taskName);
    task.getActions().forEach(action -> action.execute(task));
  }

  // Each file entry holds its own name, so a copy shows which entry it came from.
  private File zip(String name, String... entries) throws IOException {
    File file = new File(dir, name);
    // Creates parent folders such as repo for archive names with a path.
    file.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        // Folder entries, named with a trailing slash, get no bytes.
        out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes(UTF_8));
        out.closeEntry();
      }
    }
    return file;
  }

  private static List<String> files(Path root) throws IOException {
    // Files.walk holds open directory handles until the stream closes; only regular files are
    // kept, so folders such as guide are not listed.
    try (Stream<Path> paths = Files.walk(root)) {
      return paths
          .filter(Files::isRegularFile)
          .map(path -> root.relativize(path).toString())
          .sorted()
          .toList();
    }
  }
}
