package com.dordetro.lazyshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every resource that aapt packs must keep the id that the committed R.java gives it: aapt's own R
 * (written to target/aapt-r by the build) is read and compared with R.
 */
public class ResourceIdsTest {

	@Test
	public void packedResourcesKeepTheIdsOfRJava() throws Exception {
		String aaptR = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
		Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(aaptR);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			int committed = Class.forName("com.dordetro.lazyshopper.R$" + type).getField(m.group(2)).getInt(null);
			assertEquals(type + "." + m.group(2), Integer.decode(m.group(3)).intValue(), committed);
			checked++;
		}
		assertTrue(checked > 100);
	}
}
