package gardazo.voicemodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void keepsKeysInTheFile() {
		Config cfg = new Config("test.cfg");
		assertEquals("", cfg.getKey("CS"));
		cfg.setKey("CS", "01");
		cfg.setKey("CS", "02");
		assertEquals("01", new Config("test.cfg").getKey("CS"));
	}

	@Test
	public void writesAndReadsTheTwoLines() {
		File f = new File(Environment.getExternalStorageDirectory(), "ids.cfg");
		Config.WriteFile(f, new String[] {"gardazo.app", "3"});
		assertArrayEquals(new String[] {"gardazo.app", "3"}, Config.ReadFile(f));
	}
}
