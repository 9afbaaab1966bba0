/*
 * Writes a small ini file to a temporary folder and checks how IniFile reads it: keys and values
 * are trimmed, lines starting with '#' or ';' give no key, and a key that is absent gives null.
 */
package com.dratetro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileTest {

	@Test
	void readsTrimmedValuesAndSkipsComments(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("DMS Broker.ini");
		Files.write(file, String.join("\n",
				"# @2%tSMTP_Server=commented",
				"; @7%?Debug=commented",
				"",
				" @1%tDatabase_Computer_Name = ./data ",
				"@3%tFrom_Address=a=b@example.com").getBytes(StandardCharsets.UTF_8));

		IniFile ini = new IniFile(file.toString());

		// The line has spaces around the key, the '=' and the value, yet the trimmed key finds
		// "./data".
		assertEquals("./data", ini.GetValue("@1%tDatabase_Computer_Name"));
		// Only the first '=' splits the line, so the value keeps its own '='.
		assertEquals("a=b@example.com", ini.GetValue("@3%tFrom_Address"));
		assertNull(ini.GetValue("@2%tSMTP_Server"));
		assertNull(ini.GetValue("@7%?Debug"));
		assertNull(ini.GetValue("@22%tTo_Address"));
	}
}
