/*
 * Integration tests that start the application on a random port, with a Python stub cash device
 * running as a separate process, and drive the withdrawal, deposit and result endpoints over HTTP.
 * The stub starts before the Spring context is built, because its address is supplied as the "url"
 * property, and it is stopped after all tests. Requests complete asynchronously, so each test
 * issues a request and then polls /result until a stored result appears; files starting with
 * "test-" under ./resources are deleted after every test.
 */
package com.telleza.ats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

	private static Process device;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private Application application;

	private final ObjectMapper mapper = new ObjectMapper();

	@DynamicPropertySource
	static void startDevice(DynamicPropertyRegistry registry) throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port, which is released at once so the stub can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		device = new ProcessBuilder("python3", "stubs/cash_device.py", Integer.toString(port)).redirectErrorStream(true).start();
		// Blocks until the stub prints its first line (stderr is merged into stdout), so the
		// application does not connect before the stub is ready.
		new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		registry.add("url", () -> "http://127.0.0.1:" + port + "/");
	}

	@AfterAll
	static void stopDevice() {
		device.destroy();
	}

	@AfterEach
	void removeResults() {
		// Only names starting with "test-" are removed, which is why every request ID below
		// carries that prefix.
		for (File file : new File("./resources").listFiles((dir, name) -> name.startsWith("test-"))) {
			file.delete();
		}
	}

	private String awaitResult(String requestID) throws Exception {
		// Up to 10000 polls with 1 ms sleeps gives at least about ten seconds before the test
		// fails.
		for (int i = 0; i < 10000; i++) {
			ResponseEntity<String> response = rest.getForEntity("/result/" + requestID, String.class);
			if (response.getStatusCode() == HttpStatus.OK) {
				return response.getBody();
			}
			Thread.sleep(1);
		}
		throw new AssertionError("no result for " + requestID);
	}

	private void assertJson(String expected, String actual) throws Exception {
		assertEquals(mapper.readTree(expected), mapper.readTree(actual));
	}

	@Test
	void resultWithoutTransactionAnswersError() {
		ResponseEntity<String> response = rest.getForEntity("/result/test-none", String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
		// The error text comes from opening a file named after the request ID, which shows results
		// are read from files.
		assertTrue(response.getBody().contains("test-none (No such file or directory)"), response.getBody());

		// Calling the bean directly passes ".." unchanged, and the ID is rejected with its own
		// message.
		ResponseEntity outside = application.result("..");
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, outside.getStatusCode());
		assertEquals("Invalid request ID: ..", outside.getBody());
	}

	@Test
	void withdrawalPaysOutNotesOrStoresNoResultWhenRefused() throws Exception {
		assertEquals(HttpStatus.OK, rest.getForEntity("/withdrawal/test-w1?amount=185&currency=EUR&side=A", String.class).getStatusCode());
		// 185 is paid as 100+50+20+10+5, one note each, largest first.
		assertJson("{\"denomination\":[{\"quantity\":1,\"nominal\":100},{\"quantity\":1,\"nominal\":50},"
				+ "{\"quantity\":1,\"nominal\":20},{\"quantity\":1,\"nominal\":10},{\"quantity\":1,\"nominal\":5}]}",
				awaitResult("test-w1"));

		rest.getForEntity("/withdrawal/test-w2?amount=100000&currency=EUR&side=A", String.class);
		// 100000 is paid entirely in 500 notes, 200 of them.
		assertJson("{\"denomination\":[{\"quantity\":200,\"nominal\":500}]}", awaitResult("test-w2"));

		// 183 leaves a remainder of 3 below the 5 note, so the device refuses; after a fixed wait,
		// no result is stored.
		rest.getForEntity("/withdrawal/test-w4?amount=183&currency=EUR&side=A", String.class);
		Thread.sleep(500);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.getForEntity("/result/test-w4", String.class).getStatusCode());
	}

	@Test
	void withdrawalWithoutAmountIsRejected() throws Exception {
		// Without an amount the request fails with 400, and even after waiting no result file is
		// written.
		assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/withdrawal/test-w3?currency=EUR&side=A", String.class).getStatusCode());
		Thread.sleep(500);
		assertFalse(new File("./resources/test-w3").exists());
	}

	@Test
	void depositCountsNotesAndReportsRefusedRest() throws Exception {
		assertEquals(HttpStatus.OK, rest.getForEntity("/deposit/test-d1?amount=372&currency=EUR&side=A", String.class).getStatusCode());
		// Of 372, notes totalling 370 are counted, nothing is returned, and the leftover is
		// reported only as a notification.
		assertJson("{\"denomination_in\":[{\"quantity\":1,\"nominal\":200},{\"quantity\":1,\"nominal\":100},"
				+ "{\"quantity\":1,\"nominal\":50},{\"quantity\":1,\"nominal\":20}],"
				+ "\"denomination_out\":[],\"notification\":[\"INPUT_REFUSE_CATEGORY_2\"]}",
				awaitResult("test-d1"));
	}
}
