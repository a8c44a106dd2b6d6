package no.melvevia.archive.extract;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.SetProperty;
import org.gradle.api.tasks.Input;

/**
 * Each archive path must appear in renames, keeps or skips; renames and keeps are copied, skips
 * only satisfy validation.
 */
public abstract class FileMapping {

  @Input
  public abstract MapProperty<String, String> getRenames();

  @Input
  public abstract SetProperty<String> getKeeps();

  @Input
  public abstract SetProperty<String> getSkips();

  public void rename(String source, String target) {
    getRenames().put(source, target);
  }

  public void keep(String path) {
    getKeeps().add(path);
  }

  public void skip(String path) {
    getSkips().add(path);
  }

  // Validate if all files in the archive have an entry (rename, keep or skip)
  public Set<String> validate(Set<String> filesInArchive) {
    LinkedHashSet<String> unmapped = new LinkedHashSet<>(filesInArchive);
    // Set difference on exact paths; patterns are not expanded, so every mapped path must equal
    // the zip entry name.
    unmapped.removeAll(getRenames().get().keySet());
    unmapped.removeAll(getKeeps().get());
    unmapped.removeAll(getSkips().get());
    return unmapped;
  }

  // Returns the mapped files that do not exist in the archive
  public Set<String> nonExistent(Set<String> filesInArchive) {
    LinkedHashSet<String> allMapped = new LinkedHashSet<>();
    allMapped.addAll(getRenames().get().keySet());
    allMapped.addAll(getKeeps().get());
    allMapped.addAll(getSkips().get());
    // Collecting all three kinds first means a path listed in more than one kind is reported at
    // most once.
    allMapped.removeAll(filesInArchive);
    return allMapped;
  }

  /**
   * Skipped paths return false here; a path both skipped and kept or renamed is still copied.
   */
  public boolean shouldCopy(String entryPath) {
    return getRenames().get().containsKey(entryPath)
        || getKeeps().get().contains(entryPath);
  }

  public String targetName(String entryPath) {
    Map<String, String> renames = getRenames().get();
    // A rename target is used verbatim as a path under the output directory.
    if (renames.containsKey(entryPath)) {
      return renames.get(entryPath);
    }
    // For kept files, use the filename (last segment of the path)
    int lastSlash = entryPath.lastIndexOf('/');
    return lastSlash >= 0 ? entryPath.substring(lastSlash + 1) : entryPath;
  }
}
