/*
 * Compares an installed version with a candidate. Dot-separated parts compare as numbers, so 1.9
 * is lower than 1.10, and 2 equals 2.0.0. A null, empty or non-numeric part makes the pair
 * non-conformant. assertSame shows the shared DMSResult constants are returned.
 */
package com.dratetro.dms.upgrade;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.ServiceInfo;
import org.junit.jupiter.api.Test;

class ServiceVersionUtilTest {

	@Test
	void comparesVersionsPartByPartAsNumbers() {
		assertSame(DMSResult.errSameVersionServiceExists, compare("2", "2.0.0"));
		assertSame(DMSResult.errLowerVersionServiceExists, compare("1.9", "1.10"));
		assertSame(DMSResult.errHigherVersionServiceExists, compare("1.10", "1.9.5"));
		assertSame(DMSResult.errNonConformantVersionService, compare("1.0", "1.x"));
		assertSame(DMSResult.errNonConformantVersionService, compare(null, "1.0"));
		assertSame(DMSResult.errNonConformantVersionService, compare("1..0", "1.0"));
	}

	private static DMSResult compare(String installed, String candidate) {
		ServiceInfo a = new ServiceInfo();
		a.setVersion(installed);
		ServiceInfo b = new ServiceInfo();
		b.setVersion(candidate);
		return ServiceVersionUtil.toDMSResult(a, b);
	}
}
