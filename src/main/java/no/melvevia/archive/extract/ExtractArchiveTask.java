/*
 * Extracts selected entries of a zip into an output folder under strict mapping rules. The action
 * first scans the archive for non-directory entries matching the include globs. It fails the build
 * if a matched entry has no rename, keep or skip entry, or if a mapped path is not among the
 * matched entries. Only after both checks pass does it copy renamed and kept entries. The scan
 * keeps the zip's entry order, which also orders the error listings and the copies.
 */
package no.melvevia.archive.extract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Archive extraction depends on external archive contents")
public abstract class ExtractArchiveTask extends DefaultTask {

  static final String TASK_GROUP = "archive-extract";

  /**
   * Only the first character is capitalised, so source "docs" gives "extractDocsArchive". An empty
   * name throws from substring.
   */
  static String taskName(String sourceName) {
    return "extract"
        + sourceName.substring(0, 1).toUpperCase()
        + sourceName.substring(1)
        + "Archive";
  }

  // Specifies the location of the archive zip file
  @InputFile
  @PathSensitive(PathSensitivity.NONE)
  public abstract RegularFileProperty getArchiveFile();

  // Specifies which files are renamed, kept and/or skipped
  @Nested
  public abstract Property<FileMapping> getFileMapping();

  /**
   * An empty list selects every non-directory entry, because scanArchive applies no filter when
   * there are no patterns.
   */
  @Input
  public abstract ListProperty<String> getIncludePatterns();

  // Specifies the label to use under validation errors
  @Input
  public abstract Property<String> getSourceLabel();

  // Specifies the location to copy the files to
  @OutputDirectory
  public abstract DirectoryProperty getOutputDirectory();

  @TaskAction
  public void extract() throws IOException {
    File archiveFile = getArchiveFile().get().getAsFile();
    FileMapping fileMapping = getFileMapping().get();
    List<String> includes = getIncludePatterns().get();
    File destDir = getOutputDirectory().get().getAsFile();

    // Step 1: Scan archive for files matching include patterns
    Set<String> archiveFiles = scanArchive(archiveFile, includes);

    // Step 2: Validate every file in the archive has an explict entry
    Set<String> unmapped = fileMapping.validate(archiveFiles);
    // The unmapped check comes first, so when both problems exist only the unmapped entries are
    // reported.
    if (!unmapped.isEmpty()) {
      StringBuilder message = new StringBuilder();
      message.append("Unmapped files found in '").append(getSourceLabel().get()).append("':\n");

      for (String file : unmapped) {
        message.append("  - ").append(file).append("\n");
      }

      message.append(
          "Add each file to the 'files' block using rename, keep, or skip.");

      throw new GradleException(message.toString());
    }

    // Step 3: Validate every file in the mappings exists
    Set<String> nonExistent = fileMapping.nonExistent(archiveFiles);
    // Mapped paths are compared against the include-filtered set, not the whole zip. A mapped path
    // that exists in the zip but is excluded by the include patterns is reported here too.
    if (!nonExistent.isEmpty()) {
      StringBuilder message = new StringBuilder();
      message.append("Mapped files not found in '").append(getSourceLabel().get()).append("':\n");
      for (String file : nonExistent) {
        message.append("  - ").append(file).append("\n");
      }
      message.append(
          "Remove these entries from the 'files' block or fix the file paths.");

      throw new GradleException(message.toString());
    }

    // Step 4: Extract mapped files
    destDir.mkdirs();
    try (ZipFile zip = new ZipFile(archiveFile)) {
      for (String entryPath : archiveFiles) {
        // Skipped entries stop here; only renamed or kept entries are written.
        if (!fileMapping.shouldCopy(entryPath)) {
          continue;
        }

        // Kept entries lose their folders, so "lib/a/x.jar" becomes destDir/x.jar. If two kept
        // entries share a file name, they write the same target, and the later one in zip order
        // remains.
        String targetName = fileMapping.targetName(entryPath);
        Path targetPath = new File(destDir, targetName).toPath();
        // A rename target may contain folders, for example "conf/app.properties", so parent
        // directories are created per entry.
        Files.createDirectories(targetPath.getParent());

        ZipEntry entry = zip.getEntry(entryPath);
        try (InputStream is = zip.getInputStream(entry)) {
          // REPLACE_EXISTING lets a rerun overwrite files left by an earlier run instead of
          // failing on existing targets.
          Files.copy(is, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private Set<String> scanArchive(File archiveFile, List<String> includePatterns)
      throws IOException {
    // Globs use the default filesystem's PathMatcher, so the matching syntax follows the host
    // platform.
    FileSystem fs = FileSystems.getDefault();
    List<PathMatcher> matchers =
        includePatterns.stream()
            .map(pattern -> fs.getPathMatcher("glob:" + pattern))
            .toList();
    // Also create filename-only matchers so patterns like *.jar or **/*.jar match in any
    // directory; a pattern that names a folder matches full paths only.
    List<PathMatcher> fileNameMatchers =
        includePatterns.stream()
            .filter(
                pattern ->
                    pattern.lastIndexOf('/') < 0
                        || pattern.lastIndexOf('/') == 2 && pattern.startsWith("**/"))
            .map(
                pattern -> {
                  int lastSlash = pattern.lastIndexOf('/');
                  String filePattern =
                      lastSlash >= 0 ? pattern.substring(lastSlash + 1) : pattern;
                  return fs.getPathMatcher("glob:" + filePattern);
                })
            .toList();

    LinkedHashSet<String> result = new LinkedHashSet<>();
    try (ZipFile zip = new ZipFile(archiveFile)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Directory entries are never returned, so they need no mapping.
        if (entry.isDirectory()) {
          continue;
        }
        String entryName = entry.getName();
        // Match against full path and just the filename
        String fileName =
            entryName.contains("/")
                ? entryName.substring(entryName.lastIndexOf('/') + 1)
                : entryName;
        if (matchers.isEmpty()
            || matchesAny(entryName, fileName, matchers, fileNameMatchers)) {
          // The LinkedHashSet ignores repeated entry names and keeps the zip's order.
          result.add(entryName);
        }
      }
    }
    return result;
  }

  private boolean matchesAny(
      String path,
      String fileName,
      List<PathMatcher> matchers,
      List<PathMatcher> fileNameMatchers) {
    // Both strings are turned into default-filesystem paths so that they match the matchers built
    // in scanArchive.
    Path fullPath = Path.of(path);
    Path namePath = Path.of(fileName);
    for (PathMatcher matcher : matchers) {
      if (matcher.matches(fullPath)) {
        return true;
      }
    }
    for (PathMatcher matcher : fileNameMatchers) {
      if (matcher.matches(namePath)) {
        return true;
      }
    }
    return false;
  }
}
