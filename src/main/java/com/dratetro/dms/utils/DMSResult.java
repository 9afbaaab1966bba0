/*
 * Represents each broker outcome as one message text, and the static constants name every outcome
 * this code knows. equals and hashCode both use only the text, so results compare correctly with
 * equals and work as map keys or set entries even when serialization creates new instances;
 * comparing with == matches only the very same instance.
 */
package com.dratetro.dms.utils;

import java.io.Serializable;

/**
 * The outcome of a broker call: a message text. Each errXxx constant is one shared instance with its
 * own text, and equals compares the text, so a copy that came over the network equals its constant.
 */
public class DMSResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The one success outcome; every other constant describes a failure, and callers test for it
	 * with equals rather than ==.
	 */
	public static final DMSResult errNone = new DMSResult("No error");
	public static final DMSResult errUnknown = new DMSResult("Unknown error");
	public static final DMSResult errBadConnectionID = new DMSResult("Bad connection ID");
	public static final DMSResult errBadConnectionInfo = new DMSResult("Bad connection info");
	public static final DMSResult errBadJobParameters = new DMSResult("Bad job parameters");
	public static final DMSResult errBadMachineName = new DMSResult("Bad machine name");
	public static final DMSResult errBadPassword = new DMSResult("Bad password");
	public static final DMSResult errBadSDF = new DMSResult("Bad service definition");
	public static final DMSResult errBadServiceInfo = new DMSResult("Bad service info");
	public static final DMSResult errBadUserOrPassword = new DMSResult("Bad user name or password");
	public static final DMSResult errCantCancel = new DMSResult("Job cannot be cancelled");
	public static final DMSResult errCantDeleteAdmin = new DMSResult("The administrator cannot be deleted");
	public static final DMSResult errCantDeleteloggedInUser = new DMSResult("A logged-in user cannot be deleted");
	public static final DMSResult errCantPause = new DMSResult("Job cannot be paused");
	public static final DMSResult errCantRestart = new DMSResult("Job cannot be restarted");
	public static final DMSResult errCantResume = new DMSResult("Job cannot be resumed");
	public static final DMSResult errConnectionRefused = new DMSResult("Connection refused");
	public static final DMSResult errConnectionTimedOut = new DMSResult("Connection timed out");
	public static final DMSResult errDatabaseError = new DMSResult("Database error: ");
	public static final DMSResult errDependentJobs = new DMSResult("Jobs depend on this service");
	public static final DMSResult errDependentProfiles = new DMSResult("Profiles depend on this service");
	public static final DMSResult errDependentProviders = new DMSResult("Providers depend on this service");
	/**
	 * Returned by ServiceVersionUtil when the installed version's first differing part is the
	 * larger one, as with installed 2.0 and candidate 1.9.
	 */
	public static final DMSResult errHigherVersionServiceExists = new DMSResult("A higher version of the service exists");
	public static final DMSResult errInsufficientPrivileges = new DMSResult("Insufficient privileges");
	public static final DMSResult errJobDuplicateID = new DMSResult("Duplicate job ID");
	public static final DMSResult errJobNotAvailable = new DMSResult("Job not available");
	public static final DMSResult errJobNotFinished = new DMSResult("Job not finished");
	public static final DMSResult errJobNotInLimbo = new DMSResult("Job is not waiting for parameters");
	public static final DMSResult errJobNotProcessing = new DMSResult("Job is not processing");
	public static final DMSResult errJobProcessing = new DMSResult("Job is processing");
	/**
	 * Returned by ServiceVersionUtil in the opposite case, as with installed 1.9 and candidate
	 * 2.0.
	 */
	public static final DMSResult errLowerVersionServiceExists = new DMSResult("A lower version of the service exists");
	public static final DMSResult errNoCapabilities = new DMSResult("No capabilities");
	public static final DMSResult errNoConnectedProviders = new DMSResult("No connected providers");
	public static final DMSResult errNoJobs = new DMSResult("No jobs");
	public static final DMSResult errNoKnownProfiles = new DMSResult("No known profiles");
	public static final DMSResult errNoKnownProviders = new DMSResult("No known providers");
	public static final DMSResult errNoKnownServices = new DMSResult("No known services");
	public static final DMSResult errNoKnownUsers = new DMSResult("No known users");
	public static final DMSResult errNoMessages = new DMSResult("No messages");
	public static final DMSResult errNoParameters = new DMSResult("No parameters");
	public static final DMSResult errNoServiceParameters = new DMSResult("No service parameters");
	/**
	 * Returned by ServiceVersionUtil when either version is null or is not made of dot-separated
	 * digits.
	 */
	public static final DMSResult errNonConformantVersionService = new DMSResult("The service version is not conformant");
	public static final DMSResult errProfileExists = new DMSResult("Profile exists");
	public static final DMSResult errProviderConnected = new DMSResult("Provider is connected");
	public static final DMSResult errProviderDongleNotFound = new DMSResult("Provider dongle not found");
	public static final DMSResult errProviderExists = new DMSResult("Provider exists");
	/**
	 * Also returned when versions differ only by trailing zero parts or leading zeros, such as 1.2
	 * and 1.2.0, or 1.01 and 1.1.
	 */
	public static final DMSResult errSameVersionServiceExists = new DMSResult("The same version of the service exists");
	public static final DMSResult errServiceUpgradeFailure = new DMSResult("Service upgrade failed");
	public static final DMSResult errUnknownJobID = new DMSResult("Unknown job ID");
	public static final DMSResult errUnknownMessageID = new DMSResult("Unknown message ID");
	public static final DMSResult errUnknownProfile = new DMSResult("Unknown profile");
	public static final DMSResult errUnknownProvider = new DMSResult("Unknown provider");
	public static final DMSResult errUnknownService = new DMSResult("Unknown service");
	public static final DMSResult errUnknownUser = new DMSResult("Unknown user");
	public static final DMSResult errUserExists = new DMSResult("User exists");

	/**
	 * Final, so a result never changes after it is built, and a new DMSResult with a constant's
	 * text equals that constant.
	 */
	private final String iMessage;

	public DMSResult(String message) {
		iMessage = message;
	}

	@Override
	public boolean equals(Object other) {
		// String.valueOf keeps a null message from throwing, on either side of the comparison.
		return other instanceof DMSResult && String.valueOf(iMessage).equals(String.valueOf(((DMSResult) other).iMessage));
	}

	@Override
	public int hashCode() {
		// Hashes the same String.valueOf text that equals compares, so equal results share a hash
		// code as HashMap and HashSet require.
		return String.valueOf(iMessage).hashCode();
	}

	@Override
	public String toString() {
		// Returns the bare text, which is null when the result was built with null.
		return iMessage;
	}
}
