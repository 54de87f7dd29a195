package sk.dordaro.android.eBookReader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilTest {

	/** The library search matches typed text in joined authors and titles without case or accents. */
	@Test
	public void searchMatchesWithoutAccentsAndCase() {
		String authors = StringUtil.join(Arrays.asList("Božena Němcová", "Karel Čapek"));
		assertEquals("Božena Němcová, Karel Čapek", authors);
		assertTrue(StringUtil.isSubstringAscii(authors, "nemcova"));
		assertTrue(StringUtil.isSubstringAscii(authors, "ČAPEK"));
		assertTrue(StringUtil.isSubstringAscii("Babička", "babic"));
		assertFalse(StringUtil.isSubstringAscii("Babička", "dedecek"));
		assertFalse(StringUtil.isSubstringAscii(null, "babicka"));
		// search hits are cut out of the original text at the same indices
		assertEquals("Babička".length(), StringUtil.convertNonAscii("Babička").length());
	}
}
