// Stand-in for the `gradle` command: no registry this project builds from serves a Gradle that can
// run a build. It builds a project on a folder with ProjectBuilder, applies the folder's
// build.gradle and runs the named tasks by executing their actions, after the tasks they depend on.
// It runs this plugin's tasks; Gradle's own tasks such as processResources need task history that
// ProjectBuilder lacks.

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleStandIn {

  public static void main(String[] args) {
    int status = 0;
    try {
      File projectDir = new File(args[0]).getAbsoluteFile();
      Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
      project.apply(Map.of("from", new File(projectDir, "build.gradle")));
      Set<Task> done = new LinkedHashSet<>();
      for (String name : Arrays.asList(args).subList(1, args.length)) {
        run(project.getTasks().getByName(name), done);
      }
    } catch (RuntimeException e) {
      System.out.println(e.getMessage());
      status = 1;
    }
    // ProjectBuilder leaves non-daemon threads running.
    System.exit(status);
  }

  private static void run(Task task, Set<Task> done) {
    // Marked done before its dependencies, so a cycle passes silently here; Gradle fails on one.
    if (!done.add(task)) {
      return;
    }
    for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
      run(dependency, done);
    }
    System.out.println("> Task " + task.getPath());
    for (Action<? super Task> action : task.getActions()) {
      action.execute(task);
    }
  }
}
