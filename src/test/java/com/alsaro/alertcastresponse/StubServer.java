/*
 * Runs the local AlertServer as a separate Java process for the whole JUnit run and waits until it
 * accepts connections on port 443 before any test starts. The server's keystore and password come
 * from the stub.keystore and stub.password system properties, and its output goes to
 * target/stub-server.log.
 */
package com.alsaro.alertcastresponse;

import java.io.File;
import java.net.Socket;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the alert server's stand-in (stubs/AlertServer.java) as a process of its own once per test
 * run, named in surefire's configuration as the run's listener; stop() and start() let a test run
 * without it.
 */
public class StubServer extends RunListener {
	@Override
	public void testRunStarted(org.junit.runner.Description description) throws Exception {
		start();
	}

	@Override
	public void testRunFinished(Result result) {
		stop();
	}

	public static void start() throws Exception {
		new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/AlertServer.java",
				System.getProperty("stub.keystore"), System.getProperty("stub.password"), "stubs/events.tsv")
			.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		// Polls every 100 ms; after 301 failed connects, about 30 seconds, the last connect error
		// is thrown.
		for (int tries=0; ; tries++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				if (tries>=300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	public static void stop() {
		// Waiting on onExit frees the port before any start() that follows.
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("AlertServer"))
			.forEach(p -> { p.destroy(); p.onExit().join(); });
	}
}
