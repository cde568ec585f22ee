/*
 * Exercises ASPClient, built through ASPClientFactory, against a local ASPServiceStub server that
 * starts once for the class and stops after it. Each client is built by first setting the
 * asp.api-base-url system property, which the factory reads, so the property must be set before
 * each build. The tests cover refusal without a URL, demo mode, argument checks, step retrieval,
 * the full publish flow of creating, uploading and linking, and how service failures surface as
 * ASPServiceException.
 */
package com.lorlara.client.asp;

import static com.lorlara.client.asp.api.SubmissionFile.FileRole.COVER;
import static com.lorlara.client.asp.api.SubmissionFile.FileRole.DELIVERABLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorlara.client.asp.api.Submission;
import com.lorlara.client.asp.api.SubmissionFile;
import com.lorlara.client.asp.api.WorkStep;
import com.lorlara.client.asp.api.WorkStep.StepType;
import com.lorlara.client.asp.stub.ASPServiceStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ASPClientTest {

	// nothing listens here, so a client pointed at it fails on any service call
	private static final String NO_SERVICE_URL = "http://127.0.0.1:1";

	private static ASPServiceStub stub;
	private static String stubUrl;

	/**
	 * Gives each test its own temporary folder, deleted afterwards, so the same file name can be
	 * used in several tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws IOException {
		// Port 0 lets the system pick any free port, so stubUrl is built from getPort rather than
		// from a fixed number.
		stub = new ASPServiceStub(0);
		stubUrl = "http://127.0.0.1:" + stub.getPort();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
		// Clears the property so the URL set by the last test does not leak into other tests run
		// in the same JVM.
		System.clearProperty("asp.api-base-url");
	}

	/**
	 * The property is set before the factory is called, because the factory takes the base URL
	 * from it; tcjwt is the caller's token, and an empty one is refused at sign-in, as a later
	 * test shows.
	 */
	private static ASPClient build(String apiBaseUrl, String tcjwt) {
		System.setProperty("asp.api-base-url", apiBaseUrl);
		return ASPClientFactory.build(tcjwt);
	}

	/**
	 * With no files given, Arrays.asList gives an empty list, which the invalid-input test uses
	 * for a submission without files.
	 */
	private static Submission submission(String tcSubmissionId, String submitterId, SubmissionFile... files) {
		Submission sub = new Submission(tcSubmissionId, submitterId);
		sub.setFiles(Arrays.asList(files));
		return sub;
	}

	private File newFile(String name, String content) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(UTF_8));
		return file;
	}

	@Test
	public void buildRefusesWithoutApiBaseUrl() {
		// With the property cleared, the factory has no base URL and must throw
		// IllegalStateException.
		System.clearProperty("asp.api-base-url");
		assertThrows(IllegalStateException.class, () -> ASPClientFactory.build("token"));
	}

	@Test
	public void demoModeAnswersWithoutTheService() throws IOException {
		// Points at the unused port, so any real service call would fail; passing assertions
		// therefore show that demo mode answers without the service.
		ASPClient client = build(NO_SERVICE_URL, "token");
		client.setDemoMode(true);
		List<WorkStep> steps = client.retrieveWorkSteps("9043");
		assertEquals(Arrays.asList(StepType.designConcepts, StepType.completeDesigns, StepType.finalFixes),
				steps.stream().map(WorkStep::getStepType).collect(Collectors.toList()));

		Submission sub = submission("1", "u1", new SubmissionFile(newFile("a.png", "a").getPath(), "image/png", COVER));
		// In demo mode publishing leaves the id null, since nothing is created, but a null list is
		// still refused.
		client.publishSubmissionsToWorkStep(steps.get(0), List.of(List.of(sub)));
		assertNull(sub.getId());
		assertThrows(IllegalArgumentException.class, () -> client.publishSubmissionsToWorkStep(steps.get(0), null));
	}

	@Test
	public void publishRefusesInvalidSubmissions() throws IOException {
		ASPClient client = build(NO_SERVICE_URL, "token");
		WorkStep step = new WorkStep("work", "step", StepType.finalFixes);
		String path = newFile("a.png", "a").getPath();
		// Each entry breaks one rule in turn: a null list, an empty list, a missing
		// tcSubmissionId, a missing submitterId, one rank holding submissions of two submitters
		// that share one file, a submission without files, a file without a role, a file without a
		// path, and a path to a file that does not exist.
		List<List<List<Submission>>> invalid = Arrays.asList(
				null,
				Collections.emptyList(),
				List.of(List.of(submission(null, "u1", new SubmissionFile(path, "image/png", COVER)))),
				List.of(List.of(submission("1", null, new SubmissionFile(path, "image/png", COVER)))),
				List.of(List.of(submission("1", "u1", new SubmissionFile(path, "image/png", COVER)),
						submission("2", "u2", new SubmissionFile(path, "image/png", COVER)))),
				List.of(List.of(submission("1", "u1"))),
				List.of(List.of(submission("1", "u1", new SubmissionFile(path, "image/png", null)))),
				List.of(List.of(submission("1", "u1", new SubmissionFile(null, "image/png", COVER)))),
				List.of(List.of(submission("1", "u1", new SubmissionFile(path + ".missing", "image/png", COVER)))));
		for (List<List<Submission>> submissions : invalid) {
			assertThrows(IllegalArgumentException.class, () -> client.publishSubmissionsToWorkStep(step, submissions));
		}
	}

	@Test
	public void retrieveWorkStepsFindsTheStepsOfTheProjectsWork() {
		ASPClient client = build(stubUrl, "caller-token");
		// The data behind the stub holds a work for project 9043 with three steps, the first of
		// them designConcepts; project 1 has no work, and the client must throw
		// ASPServiceException for it.
		List<WorkStep> steps = client.retrieveWorkSteps("9043");
		assertEquals(3, steps.size());
		assertEquals("work-9043", steps.get(0).getWorkId());
		assertEquals(StepType.designConcepts, steps.get(0).getStepType());
		assertThrows(ASPServiceException.class, () -> client.retrieveWorkSteps("1"));
	}

	@Test
	public void publishCreatesUploadsAndLinksSubmissions() throws IOException {
		ASPClient client = build(stubUrl, "caller-token");
		WorkStep step = client.retrieveWorkSteps("9043").get(1);
		// s1 and s3 both use this local file, whose name contains a space.
		String cover = newFile("cover image.png", "cover").getPath();
		// The MIME type is left null on purpose; the client must set it to
		// application/octet-stream.
		SubmissionFile untyped = new SubmissionFile(newFile("work.zip", "deliverable").getPath(), null, DELIVERABLE);
		Submission s1 = submission("1", "u1", new SubmissionFile(cover, "image/png", COVER));
		Submission s2 = submission("2", "u2", untyped);
		Submission s3 = submission("3", "u2", new SubmissionFile(cover, "image/png", COVER));
		// Two ranks: s1 alone, then s2 and s3 together; the assertion below expects the linked ids
		// in this flattened order, s1, s2, s3.
		client.publishSubmissionsToWorkStep(step, List.of(List.of(s1), List.of(s2, s3)));

		assertEquals("application/octet-stream", untyped.getMimeType());
		for (Submission sub : List.of(s1, s2, s3)) {
			assertNotNull(sub.getId());
			SubmissionFile file = sub.getFiles().get(0);
			assertNotNull(file.getId());
			// the path is now the service's, and the bytes arrived there
			assertEquals(sub == s2 ? "deliverable" : "cover", new String(stub.getUploadedBytes(file.getPath()), UTF_8));
		}
		// Reads the step back from the service to prove that details.submissionIds was written,
		// and in rank order.
		assertEquals(List.of(s1.getId(), s2.getId(), s3.getId()),
				client.retrieveWorkSteps("9043").get(1).getDetails().getSubmissionIds());
	}

	@Test
	public void serviceErrorsEndInASPServiceException() throws IOException {
		// an answer with success false: sign-in without a token is refused
		ASPServiceException refused = assertThrows(ASPServiceException.class,
				() -> build(stubUrl, "").retrieveWorkSteps("9043"));
		// For an empty token the stub answers HTTP 200 with success false, and the client must
		// carry that content over as the exception's message.
		assertEquals("a token is required", refused.getMessage());

		// an HTTP error answer: 404 for an unknown step
		ASPClient client = build(stubUrl, "caller-token");
		// The work has no step with this id, so the stub answers 404; JAX-RS reports a 404 as
		// NotFoundException, which the client must keep as the cause.
		WorkStep unknown = new WorkStep("work-9043", "no-such-step", StepType.finalFixes);
		// A valid submission, so the failure cannot come from the argument checks.
		Submission sub = submission("4", "u1", new SubmissionFile(newFile("a.png", "a").getPath(), "image/png", COVER));
		ASPServiceException notFound = assertThrows(ASPServiceException.class,
				() -> client.publishSubmissionsToWorkStep(unknown, List.of(List.of(sub))));
		assertTrue(notFound.getCause() instanceof NotFoundException);
	}
}
