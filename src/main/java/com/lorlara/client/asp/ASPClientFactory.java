/*
 * Builds an ASPClient from a caller JWT, reading the API base URL from the asp.api-base-url system
 * property and wiring it into a new ASPServiceClient. Missing Jersey settings or ObjectMapper fall
 * back to defaults, and main runs the client from the command line, publishing sample submissions
 * to a project's first step.
 */
package com.lorlara.client.asp;

import com.lorlara.client.asp.api.Submission;
import com.lorlara.client.asp.api.SubmissionFile;
import com.lorlara.client.asp.api.WorkStep;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Build {@link ASPClient} instance.
 * </p>
 *
 */
public class ASPClientFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(ASPClientFactory.class);

	public final static ASPClient build(String tcjwt) {
		// Passes null for both optional arguments, so the default Jersey client and default mapper
		// are used.
		return build(tcjwt, null, null);
	}
	
	public final static ASPClient build(String tcjwt, ClientConfig clientConfig, ObjectMapper objectMapper) {
    	ASPClientConfiguration config = new ASPClientConfiguration();
    	// Read on each build; a missing or empty property fails with IllegalStateException before
    	// any client is created.
    	String apiBaseUrl = System.getProperty("asp.api-base-url");
    	if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
    		throw new IllegalStateException("System property asp.api-base-url must be set");
    	}
    	logger.info("API base URL: {}", apiBaseUrl);
    	config.setApiBaseUrl(apiBaseUrl);
    	// The default mapper ignores unknown JSON properties so extra response fields do not break
    	// parsing; a supplied mapper is used as given, its settings untouched.
    	if (objectMapper == null) {
	    	objectMapper = new ObjectMapper();
	    	objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    	}
    	ASPServiceClient wsClient = new ASPServiceClient(apiBaseUrl, objectMapper, clientConfig);
    	return new ASPClient(config, wsClient, tcjwt);
    }
    
    /**
     * <p>command line test method
     * </p>
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
    	// Expects the caller JWT as the first argument.
    	String tcjwt = args[0];
    	ASPClient client = build(tcjwt);
    	List<WorkStep> steps = client.retrieveWorkSteps("9043");
    	Submission s1 = new Submission("32001", "22720231");
    	List<SubmissionFile> files1 = new ArrayList<>(2);
    	files1.add(new SubmissionFile("/Users/sampleuser/Downloads/Project Management - Direct Work Management Screen.png", "image/png", SubmissionFile.FileRole.COVER));
    	files1.add(new SubmissionFile("/Users/sampleuser/Downloads/Project Management - Direct App Wireframe.png", "image/png", SubmissionFile.FileRole.COVER));
    	s1.setFiles(files1);
    	
    	Submission s2 = new Submission("32002", "40097202");
    	s2.setFiles(Collections.singletonList(new SubmissionFile("/Users/sampleuser/Downloads/aws_icon-kinesis-320x320.png", "image/png", SubmissionFile.FileRole.DELIVERABLE)));
    	
    	Submission s3 = new Submission("32003", "40097202");
    	s3.setFiles(Collections.singletonList(new SubmissionFile("/Users/sampleuser/Downloads/icon_redshift_1.png", "image/png", SubmissionFile.FileRole.DELIVERABLE)));
    	
    	// Two submitters: one list with s1 alone, one with s2 then s3 in rank order, which share a
    	// submitter id as verifySubmissions requires.
    	List<List<Submission>> subList = new ArrayList<>(2);
    	subList.add(Collections.singletonList(s1));
    	subList.add(Arrays.asList(s2, s3));
    	
    	// Fails if the project returned no steps; with file checks on, missing local files are
    	// rejected before anything is sent.
    	client.publishSubmissionsToWorkStep(steps.get(0), subList);
    }
}
