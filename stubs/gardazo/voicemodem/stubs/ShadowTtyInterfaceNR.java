/*
 * Stand-in for the native serial-port library ttyRWdSpreadIPOSNRJni: a Robolectric shadow of
 * gardazo.voicemodem.ttyInterfaceNR. A port has something on it only once a StandInReader is
 * attached to its name; what the library writes goes to that reader, and what it says is read back.
 */
package gardazo.voicemodem.stubs;

import gardazo.voicemodem.ttyInterfaceNR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = ttyInterfaceNR.class, isInAndroidSdk = false)
public class ShadowTtyInterfaceNR {
	private static final Map<String, StandInReader> readers = new HashMap<>();
	private static final Map<String, StandInReader.Wire> wires = new HashMap<>();
	/** The port of each handle; null once closed. */
	private static final List<String> handles = new ArrayList<>();

	static synchronized void attach(String port, StandInReader reader) {
		StandInReader.Wire wire = new StandInReader.Wire();
		reader.speakTo(wire::put);
		readers.put(port, reader);
		wires.put(port, wire);
	}

	/** Takes every reader off its port (Robolectric calls no resetter of a shadow of ours). */
	public static synchronized void reset() {
		readers.clear();
		wires.clear();
		handles.clear();
	}

	/**
	 * Under Robolectric this empty body replaces the class's own static initializer, so nothing
	 * that initializer does is run in tests, unlike loading the real class.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int ttyopen(String name, int rate) {
		synchronized (ShadowTtyInterfaceNR.class) {
			if (!readers.containsKey(name))
				return -1;
			handles.add(name);
			return handles.size() - 1;
		}
	}

	@Implementation
	protected int ttyclose(int fd) {
		synchronized (ShadowTtyInterfaceNR.class) {
			if (port(fd) == null)
				return -1;
			handles.set(fd, null);
			return 0;
		}
	}

	@Implementation
	protected int ttywrite(int fd, byte[] data) {
		StandInReader reader;
		synchronized (ShadowTtyInterfaceNR.class) {
			reader = readers.get(port(fd));
		}
		if (reader == null)
			return -1;
		reader.hear(data);
		return data.length;
	}

	@Implementation
	protected byte[] ttyRead(int fd) {
		StandInReader.Wire wire;
		synchronized (ShadowTtyInterfaceNR.class) {
			wire = wires.get(port(fd));
		}
		return wire == null ? new byte[0] : wire.take(Integer.MAX_VALUE);
	}

	private static String port(int fd) {
		return fd >= 0 && fd < handles.size() ? handles.get(fd) : null;
	}
}
