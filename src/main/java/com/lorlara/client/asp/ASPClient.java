/*
 * Publishes ranked submissions to a work step and looks up a project's steps, handing each HTTP
 * call to an ASPServiceClient. Each public operation first trades the stored caller JWT for a
 * platform JWT through getPlatformJWT and passes that token to every later call. Publishing runs
 * in a fixed order: validate every submission and file, create each submission to get its id,
 * upload each file under that id, then write the collected ids onto the step and patch it. The
 * caller's Submission, SubmissionFile and WorkStep objects are changed along the way, and demo
 * mode makes both public operations return before any remote call.
 */
package com.lorlara.client.asp;

import com.lorlara.client.asp.api.Submission;
import com.lorlara.client.asp.api.SubmissionFile;
import com.lorlara.client.asp.api.WorkStep;
import com.lorlara.client.asp.api.details.WorkStepDetails;
import com.lorlara.client.asp.dto.FileMetadata;
import com.lorlara.client.asp.dto.FileMetadataResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>External client library to interact with the Artifact Submission Platform
 * </p>
 */
public class ASPClient {

	/**
	 * Stamped as the source system on every created submission and every uploaded file.
	 */
	private static final String DEFAULT_SOURCE_SYSTEM = "topcoder";
	private static final Logger logger = LoggerFactory.getLogger(ASPClient.class);

	/**
	 * Fallback content type for files whose mime type is null or empty; it is written back onto
	 * the file.
	 */
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
	private final ASPClientConfiguration config;
    private final ASPServiceClient wsClient;
    
    /**
     * Caller token; it is only sent to the token exchange, and a new platform JWT is fetched from
     * it on every public call rather than cached.
     */
    private final String tcJwt;
    
    /**
     * When true, retrieveWorkSteps returns three fixed steps and publishSubmissionsToWorkStep
     * still validates its input but returns before any network call.
     */
    private boolean demoMode = false;
    
    /**
     * Only verifySubmissions reads this; turning it off skips the local existence check, but
     * ASPServiceClient.uploadFile still rejects a missing file when publishing.
     */
    private boolean verifyFilesExist = true;
    
	/**
	 * Instances are created by ASPClientFactory.build.
	 */
	protected ASPClient(ASPClientConfiguration config, ASPServiceClient wsClient, String tcJwt) {
		this.config = config;
		this.wsClient = wsClient;
		this.tcJwt = tcJwt;
	}
    
    /**
	 * @return the demoMode
	 */
	public boolean isDemoMode() {
		return demoMode;
	}

	/**
	 * @param demoMode the demoMode to set
	 */
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

    /**
	 * @param verifyFilesExist the verifyFilesExist to set
	 */
	protected void setVerifyFilesExist(boolean verifyFilesExist) {
		this.verifyFilesExist = verifyFilesExist;
	}

	/**
	 * Resolves the project id to one work id, then lists that work's steps. The demo list comes
	 * from Arrays.asList, so callers cannot add to or remove from it.
	 */
	public List<WorkStep> retrieveWorkSteps(String tcDirectProjectId) {
    	if (demoMode) {
    		logger.warn("demo mode - returning hard coded work steps");
    		return Arrays.asList(
    				new WorkStep("dummy-workid1", "dummy-stepid1", WorkStep.StepType.designConcepts),
    				new WorkStep("dummy-workid2", "dummy-stepid2", WorkStep.StepType.completeDesigns),
    				new WorkStep("dummy-workid3", "dummy-stepid3", WorkStep.StepType.finalFixes)
    				);
    	}
    	String jwt = wsClient.getPlatformJWT(tcJwt);
    	String workId = wsClient.retrieveWorkId(jwt, tcDirectProjectId);
    	// retrieveWorkId returns null both when no work matches and when more than one does.
    	if (workId == null) {
    		logger.error("No work for direct project {}", tcDirectProjectId);
    		throw new ASPServiceException("No demand project found");
    	}
    	List<WorkStep> steps = wsClient.retrieveWorkSteps(jwt, workId);
    	logger.debug("Found steps {}", steps);
    	return steps;
    }
    
    /**
     * Parameter is a list of lists of submissions
     * - each inner list holds the submissions of a single submitter
     * - submitter's submissions must be in rank order 
     * @param submissions
     */
    private void verifySubmissions(List<List<Submission>> submissions) {
    	// Throws IllegalArgumentException on the first failing check, so later problems in the
    	// same input are not reported.
    	logger.debug("verifying submissions...");
    	if (submissions == null || submissions.isEmpty()) {
    		throw new IllegalArgumentException("submissions is required");
    	}
    	
    	// Only the submitter is compared between neighbours, so rank order itself is not checked.
    	// For example, a list [s2 by user A, s3 by user B] fails at s3, while separate inner lists
    	// may share a submitter.
    	for (List<Submission> subs : submissions) {
    		String lastUserId = null;
    		for (Submission sub : subs) {
    			logger.debug("verifying submission {}", sub);
    			verifyRequiredStringValue(sub.getTopcoderSubmissionId(), 
    					"topcoderSubmissionId", "Submission");
    			verifyRequiredStringValue(sub.getSubmitterId(), "userId", "Submission");
    			
    			// lastUserId is reset for each inner list, so the first submission of a list has
    			// nothing to compare against.
    			if (lastUserId != null) {
    				if (!lastUserId.equals(sub.getSubmitterId())) {
    					throw new IllegalArgumentException("All submissions within a list must belong to the same user and be in the user's ranked order");
    				}
    			}
    			
    			if (sub.getFiles() == null || sub.getFiles().isEmpty()) {
    				throw new IllegalArgumentException("Submission " + sub.getId() + " has no files");
    			}
    			for (SubmissionFile file : sub.getFiles()) {
    				if (file.getFileRole() == null) {
    					throw new IllegalArgumentException("fileRole is required on SubmissionFile");
    				}
    				verifyRequiredStringValue(file.getPath(), "path", "SubmissionFile");
    				
    				// The existence check is against the local file system, at the original path
    				// set by the caller.
    				File f = new File(file.getPath());
    				if ( verifyFilesExist && !f.exists()) {
    					throw new IllegalArgumentException("file at path "
    							+ file.getPath() + " does not exist");
    				}
    			}
    			lastUserId = sub.getSubmitterId();
    		}
    		
    	}
    }

    private void verifyRequiredStringValue(String value, String name, String objectName) {
    	// Rejects null and "" only; a whitespace-only value passes.
    	if (value == null || value.isEmpty()) {
    		throw new IllegalArgumentException(name + " is required on " + objectName);
    	}
    }
    
	public void publishSubmissionsToWorkStep(WorkStep step, List<List<Submission>> submissions) {
		// Validation runs before the demo check, so demo mode still rejects bad input.
		verifySubmissions(submissions);
		logger.debug("submissions verified");
		if (demoMode) {
			logger.warn("demo mode - bypassing publish.");
			return;
		}
		String jwt = wsClient.getPlatformJWT(tcJwt);
    	// The order matters: createSubmissions sets the ids that uploadFiles uses as parent ids
    	// and that linkSubmissionsToStep collects. Each step throws on its first failed call, and
    	// nothing here undoes calls that already succeeded.
    	this.createSubmissions(jwt, submissions);
    	this.uploadFiles(jwt, submissions);
    	this.linkSubmissionsToStep(jwt, step, submissions);
	}

    private void linkSubmissionsToStep(String jwt, WorkStep step,
			List<List<Submission>> submissions) {
    	// all submission ids now set on each submission
    	List<String> submissionIds = new ArrayList<>();
    	// Flattens in outer then inner order, so each submitter's rank order carries over;
    	// [[s1],[s2,s3]] gives [id1, id2, id3].
    	for (List<Submission> subList : submissions) {
    		for (Submission sub : subList) {
    			submissionIds.add(sub.getId());
    		}
    	}
    	// Any submission ids already on the details are replaced, not merged.
    	if (step.getDetails() == null) {
    		step.setDetails(new WorkStepDetails());
    	}
    	step.getDetails().setSubmissionIds(submissionIds);
    	wsClient.patchWorkStepDetails(jwt, step);
	}

	private void createSubmissions(String jwt, List<List<Submission>> submissions) {
		for (List<Submission> subs : submissions) {
			for (Submission sub : subs) {
				sub.setSourceSystem(DEFAULT_SOURCE_SYSTEM);
				// sourceId repeats the external submission id, so the created record points back
				// to it.
				sub.setSourceId(sub.getTopcoderSubmissionId());
				// Only the id is copied from the returned object; other server-side fields are
				// discarded.
				Submission subRet = wsClient.createSubmission(jwt, sub);
				// insert the new id on the submission
				sub.setId(subRet.getId());
				logger.debug("Created submission {} for tc submission {}", sub.getId(),
						sub.getTopcoderSubmissionId());
			}
		}
	}

	private FileMetadata buildMetadata(String parentId,
			String fileName, String size,
			String assetType, String mimeType) {
    	FileMetadata meta = new FileMetadata();
    	// The id field carries the parent submission id, not a file id; size is the byte count as
    	// a decimal string.
    	meta.setId(parentId);
    	meta.setFileName(fileName);
    	meta.setCategory("submission");
		// FileType carries the mime type
    	meta.setFileType(mimeType);
    	meta.setFileSize(size);
    	meta.setAssetType(assetType);
    	return meta;
    }
    
	private FileMetadata uploadFile(String jwt, String path, String parentId, String assetType,
    				String mimeType) {
    	// Three remote calls in sequence: request a presigned URL for the metadata, PUT the bytes
    	// there, then save the metadata with the file path from the first response. The returned
    	// metadata carries the new file id.
    	File file = new File(path);
    	FileMetadata meta = buildMetadata(parentId, file.getName(), Long.toString(file.length()), 
    			assetType, mimeType);
    	FileMetadataResponse urlResponse = wsClient.getUploadUrl(jwt, meta);
    	// upload the file
    	wsClient.uploadFile(urlResponse.getPreSignedURL(), file, mimeType);
    	meta.setFilePath(urlResponse.getFilePath());
    	// create file metadata
    	FileMetadataResponse saveResponse = wsClient.createFileMetadata(jwt, meta);
    	meta.setFileId(saveResponse.getFileId());
    	return meta;
    }
    
	private void uploadFiles(String jwt, List<List<Submission>> submissions) {
		for (List<Submission> subs : submissions) {
			for (Submission sub : subs) {
				for (SubmissionFile file : sub.getFiles()) {
					if (file.getMimeType() == null || file.getMimeType().isEmpty()) {
						file.setMimeType(DEFAULT_MIME_TYPE);
					}
					// sub.getId() is set by createSubmissions, which must run first; the file
					// role's string form becomes the asset type.
					FileMetadata fileMeta = uploadFile(jwt, file.getPath(), sub.getId(), 
							file.getFileRole().toString(), file.getMimeType());
					// insert new id and uri on SubmissionFile
					file.setId(fileMeta.getFileId());
					// The local path is replaced by the remote file path, so after publishing the
					// file no longer points at the local copy.
					file.setPath(fileMeta.getFilePath());
					file.setSourceSystem(DEFAULT_SOURCE_SYSTEM);
				}
			}
		}
	}
}
