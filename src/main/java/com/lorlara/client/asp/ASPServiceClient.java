/*
 * Wraps the platform's REST endpoints with a JAX-RS client: token exchange, work lookup, listing
 * and patching steps, creating submissions, and file metadata and upload calls. JSON bodies are
 * wrapped as {"param": value} and sent with a Bearer header, and each reply is read as an
 * ApiResponse whose success flag is checked before its content is re-mapped to the requested type
 * through the ObjectMapper. Calls routed through executeMethod turn transport errors, unsuccessful
 * results and parse failures into ASPServiceException. File bytes go separately by PUT to a
 * presigned URL, outside the JSON envelope.
 */
package com.lorlara.client.asp;

import com.lorlara.client.api.ApiResponse;
import com.lorlara.client.asp.api.Submission;
import com.lorlara.client.asp.api.WorkStep;
import com.lorlara.client.asp.dto.FileMetadata;
import com.lorlara.client.asp.dto.FileMetadataResponse;
import com.lorlara.client.asp.dto.Work;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.filter.LoggingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASPServiceClient {
	
	private static final Logger logger = LoggerFactory.getLogger(ASPServiceClient.class);

	/**
	 * Compared by executeMethod to choose how a request is sent; PATCH is never sent as a real
	 * PATCH verb.
	 */
	private final String METHOD_GET = "GET";
	private final String METHOD_POST = "POST";
	private final String METHOD_PATCH = "PATCH";
	
	private final ObjectMapper objectMapper;
	private final Client client;
	/**
	 * Built once from the base URL; path and queryParam return new targets, so the four bases stay
	 * unchanged between calls.
	 */
	private final WebTarget identityTarget;
	private final WebTarget workTarget;
	private final WebTarget fileTarget;
	private final WebTarget submissionTarget;
	
    protected ASPServiceClient(String urlBase, ObjectMapper objectMapper, ClientConfig clientConfig) {
    	this.objectMapper = objectMapper;
    	if (clientConfig != null) {
    		this.client = ClientBuilder.newClient(clientConfig);
    	}
    	else {
    		this.client = ClientBuilder.newClient();
    	}
    	WebTarget idTarget = client.target(urlBase + "/v3/authorizations");
    	WebTarget wTarget = client.target(urlBase + "/v3/projects");
    	WebTarget fTarget = client.target(urlBase + "/v3/attachments");
    	WebTarget sTarget = client.target(urlBase + "/v3/app-submissions");
    	// Logging filters are attached only if debug is on at construction; register returns a new
    	// target, hence the reassignment.
    	if (logger.isDebugEnabled()) {
    		idTarget = idTarget.register(new LoggingFilter());
    		wTarget = wTarget.register(new LoggingFilter());
    		fTarget = fTarget.register(new LoggingFilter());
    		sTarget = sTarget.register(new LoggingFilter());
    	}
    	identityTarget = idTarget;
    	workTarget = wTarget;
    	fileTarget = fTarget;
    	submissionTarget = sTarget;
    }

    /**
     * The error message is the result content's toString, or a generic text when the content is
     * null.
     */
    private void checkResponse(ApiResponse response) {
    	if (!response.getResult().getSuccess()) {
			logger.warn("WS response result was not successful");
			String msg = response.getResult().getContent() != null ? 
					response.getResult().getContent().toString() : 
					"An error occurred calling the API";
			throw new ASPServiceException(msg);
    	}
    }
    
    /**
     * The content arrives as generic maps and lists, so it is written back to JSON and read into
     * the target type; for example a list of maps becomes a List<WorkStep>.
     */
    private <T> T getResultContent(ApiResponse response, TypeReference<T> type) {
    	try {
			String json = objectMapper.writeValueAsString(response.getResult().getContent());
			logger.debug("result content = {}", json);
			
			return objectMapper.readValue(json, type);
			
		} catch (Exception e) {
			logger.error("JSON parse error", e);
			throw new ASPServiceException(e);
		}
    }
    
    @SuppressWarnings("unchecked")
	private String getResponseContentField(ApiResponse response, String fieldName) {
    	// Assumes the content is a JSON object; a missing field yields null.
    	return ((Map<String, String>) response.getResult().getContent()).get(fieldName);
    }
    
    public String getPlatformJWT(String tcjwt) {
    	logger.debug("Getting platform JWT");
    	// GET /v3/authorizations/1 with the caller token as bearer. This bypasses executeMethod,
    	// so transport exceptions propagate unwrapped.
    	WebTarget resource = identityTarget.path("1");
    	logger.debug("Getting jwt...");
    	ApiResponse response = buildRequest(resource, tcjwt).get(ApiResponse.class);
    	checkResponse(response);
		return getResponseContentField(response, "token");
    }
    
    public FileMetadataResponse getUploadUrl(String jwt, FileMetadata meta) {
    	// POST to /v3/attachments/uploadurl; the reply carries the presigned URL and the remote
    	// file path.
    	return executePost(jwt, fileTarget.path("uploadurl"), meta, 
    			new TypeReference<FileMetadataResponse>(){});
    }
    
    private Invocation.Builder buildRequest(WebTarget target, String jwt) {
    	return target.
				request(MediaType.APPLICATION_JSON_TYPE).
				header("Authorization", "Bearer " + jwt);
		
    }
	public String retrieveWorkId(String jwt, String tcDirectId) {
		logger.debug("getting work id for {}", tcDirectId);
    	// Builds a filter such as tcDirectId=9043 on /v3/projects.
    	WebTarget workResource = workTarget.queryParam("filter",
				"tcDirectId=" + tcDirectId);
		
		logger.debug("getting work...");
		List<Work> works = this.executeGet(jwt, workResource, new TypeReference<List<Work>>(){});
		// Exactly one match is required; zero, several or null content all return null.
		if (works != null && works.size() == 1) {
			logger.debug("found work {}", works.get(0).getId());
			return works.get(0).getId();
		}
		logger.warn("No work returned for direct project {}", tcDirectId);
		return null;
	}

	public List<WorkStep> retrieveWorkSteps(String jwt, String workId) {
		logger.debug("getting work steps for {}", workId);
    	WebTarget resource = workTarget.path(workId).path("steps");
		List<WorkStep> steps = this.executeGet(jwt, resource, new TypeReference<List<WorkStep>>(){});
		// Null content becomes an empty list, so callers never get null.
		if (steps == null) {
			logger.warn("No steps found for work {}", workId);
			return Collections.emptyList();
		}
		return steps;
	}
	
	private <T> T executeGet(String jwt, WebTarget target, TypeReference<T> returnType) {
		return executeMethod(jwt, target, METHOD_GET, null, returnType);
	}
	
	private <T> T executePost(String jwt, WebTarget target, Object toPost, TypeReference<T> returnType) {
		return executeMethod(jwt, target, METHOD_POST, toPost, returnType);
	}

	private <T> T executePatch(String jwt, WebTarget target, Object toPatch, TypeReference<T> returnType) {
		return executeMethod(jwt, target, METHOD_PATCH, toPatch, returnType);
	}

	private <T> T executeMethod(String jwt, WebTarget target, String method, Object param, 
			TypeReference<T> returnType) {
    	ApiResponse response = null;
    	try {
        	// GET sends no body. PATCH is sent as POST with an X-HTTP-Method-Override header, and
        	// any other method is sent as given with the wrapped body.
        	if (METHOD_GET.equals(method)) {
        		response = buildRequest(target, jwt).
        				get(ApiResponse.class);
        	}
        	else if (METHOD_PATCH.equals(method)) {
        		response = buildRequest(target, jwt).
        				header("X-HTTP-Method-Override", "PATCH").
        				method(METHOD_POST, buildRequestEntity(param), ApiResponse.class);
        		
        	}
        	else {
	        	response = buildRequest(target, jwt).
	        			method(method, buildRequestEntity(param), ApiResponse.class);
        	}
    	}
    	catch (Exception e) {
    		// The error body is read as an ApiResponse only for logging; if that fails it is
    		// ignored, and the original exception is always rethrown wrapped.
    		if (e instanceof WebApplicationException) {
    			WebApplicationException we = (WebApplicationException) e;
    			logger.error("error response = {}", we.getResponse());
    			if (we.getResponse() != null && we.getResponse().hasEntity()) {
    				try {
	    				ApiResponse apiResponse = we.getResponse().readEntity(ApiResponse.class);
	    				logger.error("API error: {}", apiResponse.getResult().getContent());
    				}
    				catch (Exception readEx) {
    					logger.warn("Unable to read exception response as an API response: {}", readEx);
    				}
    			}
    		}
    		logger.error("an error occurred executing service call", e);
    		throw new ASPServiceException(e);
    	}
    	checkResponse(response);
		// A null returnType skips content mapping, so the method returns null after the success
		// check.
		if (returnType != null) {
			return getResultContent(response, returnType);
		}
		return null;
	}
	
	public FileMetadataResponse createFileMetadata(String jwt, FileMetadata meta) {
    	logger.debug("creating file metadata {}", meta);
    	// POST to the bare /v3/attachments target; the reply carries the new file id.
    	return executePost(jwt, fileTarget, meta, 
    			new TypeReference<FileMetadataResponse>(){});
    }
	
	private Entity<?> buildRequestEntity(Object param) {
		// LinkedHashMap keeps the single "param" key; meta is sent as {"param": {...meta fields}}.
		// A failure serializing for the debug log is only logged.
		LinkedHashMap<String, Object> wrapper = new LinkedHashMap<>();
		wrapper.put("param", param);
		if (logger.isDebugEnabled()) {
			try {
				logger.debug("JSON request payload = {}", objectMapper.writeValueAsString(wrapper));
			} catch (Exception e) {
				logger.warn("Unable to log payload: {}", e.getMessage());
			}
		}
		return Entity.entity(wrapper, MediaType.APPLICATION_JSON_TYPE);
	}

	public Submission createSubmission(String jwt, Submission sub) {
    	logger.debug("creating submission {}", sub);
    	// The returned Submission carries the server-assigned id that ASPClient copies onto the
    	// caller's object.
    	return executePost(jwt, submissionTarget, sub, new TypeReference<Submission>(){});
    }
	
	/**
	 * <p>Assume all submission ids for this work step are in the List<String> submissionIds on 
	 * the details object.
	 * </p>
	 * @param jwt platform JWT
	 * @param step the work step to patch
	 * @return the patched work step
	 */
	public WorkStep patchWorkStepDetails(String jwt, WorkStep step) {
    	logger.debug("Publishing submissions to {}/{}", step.getWorkId(), step.getId());
    	// Targets /v3/projects/{workId}/steps/{stepId}; the whole step, including its details, is
    	// sent as the param.
    	WebTarget stepTarget = workTarget.path(step.getWorkId()).path("steps").
    			path(step.getId());
    	
    	return executePatch(jwt, stepTarget, step, new TypeReference<WorkStep>(){});
    }

    public void uploadFile(String url, File f, String mimeType) {
    	// Raises IllegalArgumentException before any request if the file is missing.
    	if (!f.exists()) {
    		throw new IllegalArgumentException("File not found");
    	}
    	logger.debug("uploading file {} of type {} to {}", f.getAbsolutePath(), mimeType, url);
    	try {
	    	// Plain PUT of the raw file with the given content type and no Authorization header,
	    	// since the presigned URL carries its own access.
	    	Response response = client.target(url)
	    		.request()
	    		.put(Entity.entity(f, mimeType)); 
	    	response.close();
	    	// Only status 200 counts as success; the exception thrown here is caught below and
	    	// rethrown with the file path in its message.
	    	if (response.getStatus() != 200) {
	    		logger.error("file upload response for {}: {}", f.getAbsolutePath(), response);
	    		throw new ASPServiceException("Unable to upload file");
	    	}
	    	logger.info("Uploaded file {} successfully", f.getName());
	    }
    	catch (Exception e) {
    		logger.error("unable to upload file: {}", e.getMessage(), e);
    		throw new ASPServiceException("Unable to upload file " + f.getAbsolutePath(), e);
    	}
    }

}
