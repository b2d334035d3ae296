package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.internal.ProvisioningHostTest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.StandInServer;

/**
 * The bundle started in its host and the stand-in server on a free localhost port, both shared by
 * every test class of this JVM. Tests write the server's data with {@link #write}.
 */
public class ServerFixture {

	private static StandInServer server;
	private static File data;

	public static synchronized File start() throws Exception {
		ProvisioningHostTest.host();
		if (server == null) {
			data = Files.createTempDirectory("standin-data").toFile();
			server = StandInServer.start(data, 0);
			System.setProperty("maynstall.server.url", server.getURL());
		}
		return data;
	}

	/** Writes a file of the server's data folder, e.g. write("blueprints/rmb-5.xml", xml). */
	public static File write(String path, String content) throws IOException {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8);
	}

	public static String url() {
		return server.getURL();
	}

	/** A step run while the server is unreachable. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step with maynstall.server.url on a closed localhost port. */
	public static void offline(Step step) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("maynstall.server.url", "http://localhost:" + port + "/");
		try {
			step.run();
		} finally {
			System.setProperty("maynstall.server.url", url());
		}
	}
}
