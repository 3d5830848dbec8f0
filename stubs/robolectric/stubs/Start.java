/*
 * The start command's runner (mvn -q test-compile exec:exec): runs StartScreen under Robolectric
 * on a daemon thread and ends the JVM when it is done. The update check goes to the GitHub
 * stand-in, which has no releases, so nothing reaches the internet.
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) throws Exception {
        try (GitHub github = new GitHub()) {
            System.setProperty("updatecheck.api", github.address());
            Result[] result = new Result[1];
            Thread run = new Thread(() -> result[0] = JUnitCore.runClasses(StartScreen.class));
            run.setDaemon(true);
            run.start();
            run.join();
            for (Failure f : result[0].getFailures()) System.err.println(f.getTrace());
            System.exit(result[0].wasSuccessful() ? 0 : 1);
        }
    }
}
