package gardazo.voicemodem;

import android.content.Context;

import gardazo.voicemodem.stubs.ShadowTtyInterfaceNR;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The app's side in the tests: its context, and a clean start for the library's singletons, which
 * outlive a Robolectric test.
 */
class Host {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void fresh() throws Exception {
		CardReader.shutDown();
		clear(CardReader.class, "theCardReader");
		clear(POSBluetooth.class, "posBluetooth");
		clear(BlueToothConnection.class, "instance");
		Packet.DES_KEY = new byte[8];
		Tip.isTesting = false;
		ShadowTtyInterfaceNR.reset();
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Waits up to 5 s for what the reader hears over the air. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}
}
