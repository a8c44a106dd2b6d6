/*
 * Describes one named extraction source from the build script: where the archive comes from, the
 * project folder it goes into, include globs, and the per-entry decisions kept in its FileMapping.
 * The plugin reads all of these lazily when it configures the source's task.
 */
package no.melvevia.archive.extract;

import groovy.lang.Closure;

import java.io.File;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public abstract class ArchiveExtractExtension {

  private static final String DEFAULT_INTO = "src/main/resources";

  private final String name;
  private final FileMapping fileMapping;

  @Inject
  public ArchiveExtractExtension(String name, ObjectFactory objectFactory) {
    this.name = name;
    this.fileMapping = objectFactory.newInstance(FileMapping.class);
    // This is set as a convention, so into(...) replaces it and a source that never calls
    // into(...) extracts to src/main/resources.
    getInto().convention(DEFAULT_INTO);
  }

  public String getName() {
    return name;
  }

  public abstract Property<Object> getFrom();

  public abstract Property<String> getInto();

  public abstract ListProperty<String> getIncludes();

  public void from(Object from) {
    getFrom().set(from);
  }

  public void into(String into) {
    getInto().set(into);
  }

  public void include(String pattern) {
    getIncludes().add(pattern);
  }

  public void files(Action<FileMapping> action) {
    action.execute(fileMapping);
  }

  @SuppressWarnings("unchecked")
  public void files(Closure<?> closure) {
    closure.setDelegate(fileMapping);
    // DELEGATE_FIRST makes bare rename, keep and skip calls inside the closure resolve on the
    // mapping before the enclosing script.
    closure.setResolveStrategy(Closure.DELEGATE_FIRST);
    closure.call(fileMapping);
  }

  public FileMapping getFileMapping() {
    return fileMapping;
  }

  /**
   * Any String counts as dependency notation, and any other value is read as a File by
   * getFileSource.
   */
  public boolean isDependencyNotation() {
    return getFrom().get() instanceof String;
  }

  public String getDependencyNotation() {
    return (String) getFrom().get();
  }

  public File getFileSource() {
    return (File) getFrom().get();
  }
}
