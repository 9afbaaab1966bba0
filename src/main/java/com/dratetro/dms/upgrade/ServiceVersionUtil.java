/*
 * Decides how an installed service's version relates to a candidate's and turns the result into
 * one of the shared DMSResult outcomes. toDMSResult parses both versions with parse, then walks
 * the parts from the left and stops at the first part that differs.
 */
package com.dratetro.dms.upgrade;

import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.ServiceInfo;
import java.math.BigInteger;

/**
 * Compares the versions of an installed service and a candidate of the same name. A version is
 * dot-separated non-negative integers ("1.0", "1.10", "2"), compared part by part; a missing part
 * counts as 0.
 */
public class ServiceVersionUtil {

	private ServiceVersionUtil() {
	}

	/**
	 * errSameVersionServiceExists, errLowerVersionServiceExists (the installed one is older) or
	 * errHigherVersionServiceExists; errNonConformantVersionService when either version is
	 * missing or not of that form.
	 */
	public static DMSResult toDMSResult(ServiceInfo installed, ServiceInfo candidate) {
		BigInteger[] installedParts = parse(installed.getVersion());
		BigInteger[] candidateParts = parse(candidate.getVersion());
		// A version that fails to parse decides the outcome before any comparison, so a bad
		// candidate is reported as non-conformant even when the installed version is fine.
		if (installedParts == null || candidateParts == null) {
			return DMSResult.errNonConformantVersionService;
		}
		// The shorter version is padded with zeros: 1.2 against 1.2.0 runs three rounds, compares
		// 0 with 0 in the last and ends as the same version, while 1.10 against 1.9 stops at 10 >
		// 9 and returns errHigherVersionServiceExists.
		int parts = Math.max(installedParts.length, candidateParts.length);
		for (int i = 0; i < parts; i++) {
			BigInteger a = i < installedParts.length ? installedParts[i] : BigInteger.ZERO;
			BigInteger b = i < candidateParts.length ? candidateParts[i] : BigInteger.ZERO;
			if (a.compareTo(b) < 0) {
				return DMSResult.errLowerVersionServiceExists;
			}
			if (a.compareTo(b) > 0) {
				return DMSResult.errHigherVersionServiceExists;
			}
		}
		return DMSResult.errSameVersionServiceExists;
	}

	/** The parts of the version, or null when it is not of the form. */
	private static BigInteger[] parse(String version) {
		// The pattern rejects empty text, signs, spaces and empty parts such as "1..2" or "1.", so
		// split never yields an empty string and BigInteger never throws; leading zeros parse
		// away, so "1.01" equals "1.1".
		if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
			return null;
		}
		String[] texts = version.split("\\.");
		BigInteger[] parts = new BigInteger[texts.length];
		for (int i = 0; i < texts.length; i++) {
			parts[i] = new BigInteger(texts[i]);
		}
		return parts;
	}
}
