/*
 * Gives an app one shared entry point to a card reader reached over a transport picked by mode
 * (FSK, PSK, Bluetooth, USB, UART or a plain POS). Every call forwards to the static thePOS, which
 * each constructor call replaces. A trade runs as doTradeEx or doTradeEx0300 to send the command,
 * then waitUser or waitUser0300 to read the reader's reply. The replies kept in uc0200, uc0208 and
 * uc0300 are what the getTerminalID* and getTradeResult* getters decode, so each getter reflects
 * the last accepted reply of its kind.
 */
package gardazo.voicemodem;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * the call point of cardreader
 */
public class CardReader {
	public static final int STATE_TURNING_ON = 0xefe0;
	public static final int STATE_ON = 0xefe1;
	public static final int STATE_TURNING_OFF = 0xefe2;
	public static final int STATE_OFF = 0xefe3;
	public static final int STATE_UNKNOW = 0xefe4;
	
	public static final int DISCOVERY_STARTED = 0xefe5;
	public static final int DISCOVERY_FINISHED = 0xefe6;

	/**
	 * Result codes returned by the terminal-ID, trade and wait methods below.
	 */
	public static final int SUCCESS = 0;
	public static final int TIMEOUT = 1;
	public static final int MACERROR = 2;
	public static final int USERCANCEL = 3;
	public static final int NOTSUPPORTED = 4;
	public static final int CMDTIMEOUT = 5;
	public static final int FAILURE = 6;

	public static final int SHUTDOWN = 7;
	public static final int SUCCESSJS2 = 8;
	public static final int QPOSSECERROR = 9;
	public static final int UNKNOWNERROR = 10;

	public static final String NOTAVAILABLE = "";

	/**
	 * Transport selectors read by the constructor; any other value, AUTOMODE included, gets a
	 * plain POS.
	 */
	public static final int FSKMODE = 0;
	public static final int PSKMODE = 1;

	public static final int BLUETOOTHMODE = 2;
	public static final int USBMODE = 3;
	public static final int UARTMODE = 4;
	
	public static final int AUTOMODE = -1;
	
	/**
	 * Static, so it is shared by every CardReader and replaced whenever the constructor runs, as
	 * in changeReader.
	 */
	private static POS thePOS;
	private int pos_mode;
	/**
	 * Last accepted replies; they start as empty commands, so the trade getters return
	 * NOTAVAILABLE before any trade is accepted.
	 */
	private CommandUplink uc0200 = null;
	private CommandUplink uc0208 = null;
	private CommandUplink uc0300 = null;
	
	private static CardReader theCardReader = null;

	private CardReader(Context mContext, int mode) {
		pos_mode = mode;
		if(mode == FSKMODE) 
			thePOS = new POSFsk();
		else if(mode == PSKMODE)
			thePOS = new POSPsk();
		else if(mode == BLUETOOTHMODE)
			thePOS = POSBluetooth.getInstance(mContext);
		else if(mode == USBMODE)
			thePOS = new POSUsb();
		else if(mode == UARTMODE)
			thePOS = POSUart.getInstance();
		else
			thePOS = new POS();
		uc0200 = CommandUplink.emptyCommand();
		uc0208 = CommandUplink.emptyCommand();
		uc0300 = CommandUplink.emptyCommand();
	}
	
	/**
	 * Only the first call builds the reader; later calls return it unchanged and ignore both
	 * arguments.
	 */
	public static CardReader getInstance(Context mContext, int mode) {

		if (theCardReader == null) {
			theCardReader = new CardReader(mContext, mode);
			// A null transport drops the new instance, so null is returned and a later call tries
			// again.
			if(thePOS == null)
				theCardReader = null;
			else {
				// Debug level 2 is set only on this path; the one-argument getInstance leaves the
				// transport's own default.
				thePOS.setDebugMode(2); //default mode
			}
		}
		return theCardReader;
	}

	/**
	 * creator , default Mode is psk
	 * @param mContext
	 * @return
	 */
	public static CardReader getInstance(Context mContext) {
		// Unlike the two-argument form, no null check is made and no debug level is set.
		if (theCardReader == null) {
			theCardReader = new CardReader(mContext, PSKMODE);
		}
		return theCardReader;
	}
	
	public void powerOff() {
		thePOS.powerOff();
	}
	
	public void setCS(int i) {
		thePOS.setCS(i);
	}

	/**
	 * Always builds a new reader with the given mode, first shutting down the current transport if
	 * a reader exists; later getInstance calls return this new one.
	 */
	public static CardReader changeReader(Context cxt, int mode) {

		if (theCardReader == null) {
			theCardReader = new CardReader(cxt, mode);
		}
		else {
			shutDown();
			POS.sleep(0);
			theCardReader = new CardReader(cxt, mode);
		}
		
		POS.sleep(0);
		return theCardReader;
	}
	
	public static void shutDown() {
		if(thePOS != null)
			thePOS.shutDown();
	}

	public static void exit() {
		if(thePOS != null)
			thePOS.exit();
	}

	public boolean close() {

		if(thePOS != null)
			return thePOS.close();
		else return false;
	}

	public void setListener(onPOSListener mBtl) {

		if(thePOS != null)
			thePOS.setListener(mBtl);
	}

	public boolean open() {

		if(thePOS != null)
			return thePOS.open();
		else 
			return false;
	}


	public boolean isEnabled() {
		if(thePOS != null)
			return thePOS.isEnabled();
		else 
			return false;
	}
	
	public boolean startDiscovery() {
		if(thePOS != null)
			return thePOS.startDiscovery();
		else 
			return false;
	}

	public boolean isDiscovering() {
		if(thePOS != null)
			return thePOS.isDiscovering();
		else 
			return false;
	}

	/**
	 * Returns a fresh list on each call, empty when there is no transport, so changing it does not
	 * touch the transport's own list.
	 */
	public ArrayList<DeviceBean> getBondedDevices() {
		
		ArrayList<DeviceBean> mDevices = new ArrayList<DeviceBean>();
		if(thePOS != null){
			mDevices.addAll(thePOS.getBondedDevices());
		}
		
		return mDevices;
	}


	public boolean cancelDiscovery() {
		if(thePOS != null)
			return thePOS.cancelDiscovery();
		else 
			return false;
	}
	
	/**
	 * set the peer mac Address
	 * @param paramString
	 */
	public void set_peer_address(String paramString) {
		thePOS.set_peer_address(paramString);
	}

	/**
	 * if open the debuging
	 * @param f
	 */
	public void setDebugMode(int f) {
		// Any non-zero level also turns on Tip.isTesting; 0 turns it off.
		thePOS.setDebugMode(f);
		if (f != 0)
            Tip.isTesting = true;
        else
            Tip.isTesting = false;
	}

	/**
	 * 0200
	 * @return
	 */
	public int doGetTerminalID() {
		// A single attempt.
		return doGetTerminalID(1);
	}
	
	/**
	 * 0200
	 * @return
	 */
	public int doGetTerminalID(int tries) {
		// The transport is started once and shut down on every path. Returns SUCCESS on the first
		// success, else TIMEOUT; tries of 0 or less sends nothing and returns TIMEOUT.
		thePOS.start();
		for(int i=0; i<tries; i++) {
			// Any result but SUCCESS, including SHUTDOWN, moves on to the next try.
			int j = _doGetTerminalID();
			if (j==SUCCESS) {
				thePOS.shutDown();
				return SUCCESS;
			}
		}
		thePOS.shutDown();
		return TIMEOUT;
	}

	private int _doGetTerminalID() {
		// Command 2, subcommand 0, delay 4, with an empty payload.
		CommandDownlink dc = new CommandDownlink(2, 0, 4, 0);
		thePOS.sendCommand(dc);

		CommandUplink uc = null;
		try {
			// An interrupt while waiting ends the query with SHUTDOWN.
			uc = thePOS.receiveCommandwithRetry_interruptable(1, 3);
		} catch (POSInterrupt e) {
			return SHUTDOWN;
		}

		if (uc!=null) {
			// An empty reply counts as a timeout and keeps the previous uc0200.
			if (uc.isEmpty()) {
				Tip.d("empty response for 0200");
				return TIMEOUT;
			}
			uc0200 = uc;

			return SUCCESS;
		}
		Tip.d("_doGetTerminalID timeout");
		return TIMEOUT;
	}

	public String getTerminalIDTid() {
		// TID is payload bytes 8 to 17, so 20 hex characters; the PID is bytes 0 to 7.
		byte[] r = uc0200.getBytes(8, 10);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
		
	}
	
	public String getTerminalIDPid() {
		byte[] r = uc0200.getBytes(0, 8);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	public String getTerminalIDData() {
		// getAllBytes is the whole packet, so this hex includes the header bytes ahead of the
		// payload.
		return util.byteArray2Hex(uc0200.getAllBytes());
	}
	
	/**
	 * 0288
	 * @param amountString
	 * @param type
	 * @param timeout
	 * @return
	 */
	public int doTrade(String amountString, int type, String random, String extraString, int timeout, int retry) {	
		// Any failure from sending is returned as is; only SUCCESS goes on to wait for the card.
		int r = doTradeEx(amountString, type, random, extraString, timeout);
		if (r==SUCCESS) {
			return waitUser(retry, timeout);
		}
		else return r;
	}

	/*
	 * 0288 command issued to the reader		
	 * 0200 received from the reader (0288 ACKed)
	 */
	public int doTradeEx(String amountString, int type, String random, String extraString, int timeout) {	
		int r = _doTradeEx(amountString, type, random, extraString, timeout);
		// Only a TIMEOUT is retried, and only once; the warning is logged after the second try
		// whatever its result.
		if (r == TIMEOUT) {
			r = _doTradeEx(amountString, type, random, extraString, timeout);
			Tip.w("0288 Time out one time");
		}
		return r;
	}
	
	private int _doTradeEx(String amountString, int type, String random, String extraString, int timeout) {	
		// Protocol version 0 needs a separate terminal-ID query first and sends subcommand 0x08
		// without waiting for an ack; other versions send 0x88 (136) and take the reader's 0200
		// reply as the ack.
		if( thePOS.getProtocolVersion() == 0) {
			int r = doGetTerminalID();
			if (r==TIMEOUT) return TIMEOUT;
		}

		thePOS.start();

		Map<String,byte[]> paras = new HashMap<String, byte[]>();
		byte[] mode = new byte[1];
		mode[0] = (byte) type;
		// The amount and random go as string bytes, but extra is parsed as hex; doTradeEx0300
		// sends extra as string bytes.
		byte[] m = amountString.getBytes();
		byte[] e = util.hex2byte(extraString);
		paras.put("mode", mode);

		// A null random is allowed; CommandDownlink then writes a zero length for it.
		if(random != null) {
			byte[] r = random.getBytes();
			paras.put("random", r);
		}
		paras.put("money", m);
		paras.put("extra", e);
		

		if( thePOS.getProtocolVersion() == 0) {
			CommandDownlink dc = new CommandDownlink(2, 8, timeout, paras);
			thePOS.sendCommand(dc);
		} else {
			CommandDownlink dc = new CommandDownlink(2, 136, timeout, paras);
			thePOS.sendCommand(dc);

			CommandUplink uc = null;
			try {
				uc = thePOS.receiveCommandwithRetry_interruptable(1, 4);
				// expecting 0200
			} catch (POSInterrupt e1) {
				return SHUTDOWN;
			}
			thePOS.reset();
			if (uc == null) {
				// With no reply the transport is shut down before returning TIMEOUT.
				thePOS.shutDown();
				Tip.w("No 0200 from QPOS for 0288? Giving up");
				return TIMEOUT;
			} else if (uc.isEmpty()) {
				Tip.w("Empty response for 0288? Giving up");
				return TIMEOUT; 
			}
			else {
				// The ack replaces uc0200, so the getTerminalID getters then read its payload.
				uc0200=uc;
				Tip.d("Got 0200 as 0288 ACK");
			}
		}
		// On version 0 this returns as soon as the command is sent, with the transport left
		// started for waitUser.
		return SUCCESS;
	}
	
	public int doTradeEx0300(String amountString, int type, String random, String extraString, int timeout) {	
		int r = _doTradeEx0300(amountString, type, random, extraString, timeout);
		if (r == TIMEOUT) {
			r = _doTradeEx0300(amountString, type, random, extraString, timeout);
			Tip.w("0300 Time out one time");
		}
		return r;
	}
	
	private int _doTradeEx0300(String amountString, int type, String random, String extraString, int timeout) {	
		// Queries the terminal ID on every call, whatever the protocol version.
		int r = doGetTerminalID();
		if (r==TIMEOUT) return TIMEOUT;

		thePOS.start();

		Map<String,byte[]> paras = new HashMap<String, byte[]>();
		byte[] mode = new byte[1];
		mode[0] = (byte) type;
		byte[] r1 = random.getBytes();
		byte[] m = amountString.getBytes();
		byte[] e = extraString.getBytes();
		paras.put("mode", mode);
		paras.put("random", r1);
		paras.put("money", m);
		paras.put("extra", e);
		

		CommandDownlink dc = new CommandDownlink(3, 0, timeout, paras);
		thePOS.sendCommand(dc);

		// Nothing is read back here; the reply is taken by waitUser0300.
		return SUCCESS;
	}
	
	/**
	 * wait the user to swipe,if nedd me
	 * @param retry
	 * @param timeout
	 * @return
	 */
	public int waitUser(int retry, int timeout) {
		CommandUplink uc = null;
		// loops until swipe happens or timeout
		try {
			// retry and timeout go straight to the transport; an interrupt gives SHUTDOWN.
			uc = thePOS.receiveCommandwithRetry_interruptable(retry, timeout);
		} catch (POSInterrupt e) {
			return SHUTDOWN;
		}

		if (uc == null) {
			return TIMEOUT;
		}
		Tip.d("uc.result : "+uc.result());
		// Checks run in order: MAC, then the result codes that end the trade, then the subcommand;
		// any early return leaves uc0208 as it was.
		if (!uc.validMAC()) {
			return MACERROR;
		} 
		
		if(uc.result() == 0x0A) {
			return USERCANCEL;
		}
		
		// result() is a signed byte, so 0xF6 must be cast to byte to match; as an int it is 246
		// and would never be equal.
		if(uc.result() == (byte)0xF6) {
			return NOTSUPPORTED;
		}
		
		if(uc.result()== 0x01) {
			return CMDTIMEOUT;
		}
		
		if(uc.result() == 0x0E) {
			return QPOSSECERROR;
		}		

		// Only replies to the two trade subcommands are kept; a kept reply stays in uc0208 even
		// when its result then maps to UNKNOWNERROR.
		if ( (uc.subCommand() != 0x08 ) && (uc.subCommand() != (byte)0x88)) {
			return UNKNOWNERROR;
		}
		else {
			uc0208 = uc;
		}

		// For example, subcommand 0x88 with result 0x80 is stored and gives SUCCESSJS2.
		if(uc.result() == (byte)0x80)
			return SUCCESSJS2;

		if(uc.result() == 0x00)
			return SUCCESS;

		return UNKNOWNERROR;
	}
	
	public int waitUser0300(int retry, int timeout) {
		CommandUplink uc = null;
        // loops until swipe happens or timeout

        try {
            uc = thePOS.receiveCommandwithRetry_interruptable(retry, timeout);
        } catch (POSInterrupt e) {
        	return SHUTDOWN;
        }

		if (uc == null)  {
			return TIMEOUT;
		}
		Tip.d("uc.result : "+uc.result());
		if (!uc.validMAC()) {
			return MACERROR;
		}
		
		if(uc.result() == 0x0A) {
			return USERCANCEL;
		}
		
		if(uc.result() == (byte)0xF6) {
			return NOTSUPPORTED;
		}
		
		if(uc.result()== 0x01) {
			return CMDTIMEOUT;
		}
		
		if(uc.result() == 0x0E) {
			return QPOSSECERROR;
		}		

		// Unlike waitUser, the reply must be command 3 with subcommand 0 to be kept in uc0300.
		if ( (uc.command() != 0x03 ) || (uc.subCommand() != 0x00 ) ) {
			return UNKNOWNERROR;
		}
		else {
			uc0300 = uc;
		}

		if(uc.result() == (byte)0x80)
			return SUCCESSJS2;

		if(uc.result() == 0x00)
			return SUCCESS;

		return UNKNOWNERROR;
	}
		
	/**
	 * set the sleep time for the select function
	 * @param time
	 * @return
	 */
	public int setSleepTime(int time) {
		return thePOS.setSleepTime(time);
	}
	
	/**
	 * get the trade's result about card info
	 * @return
	 */
	public String getTradeResultCardInfo() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		// The first payload byte L counts the bytes after it; card info is L+1 bytes including
		// that byte. With L = 0x13 it is 20 bytes. L is unsigned, up to 0xFF.
		int cardInfoLength = uc0208.getByte(0) & 0xFF;
		byte[] r = uc0208.getBytes(0, cardInfoLength+1);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	/**
	 * get the trade's result about the card pwd
	 * @return
	 */
	public String getTradeResultCardPwd() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		// The 12 bytes right after the card info block; with L = 0x13 they are payload bytes 20 to
		// 31.
		int cardInfoLength = uc0208.getByte(0) & 0xFF;
		byte[] r = uc0208.getBytes(cardInfoLength+1, 12);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	/**
	 * get the trade's all data result for the lowest user
	 * @return
	 */
	public String getTradeResultAllData() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		
		return util.byteArray2Hex(uc0208.getAllBytes());
	}
	
	/**
	 * get the psam id in the trade's result
	 * @return
	 */
	public String getTradeResultPsamID() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		// length() is the payload length from the header; the payload ends with PSAM ID (8),
		// terminal ID (10) and MAC (8), counted back from the end. With length 60, PSAM ID starts
		// at 34, terminal ID at 42 and MAC at 52.
		int length = uc0208.length();
		int pidStart = length-8-10-8;
		byte[] r = uc0208.getBytes(pidStart, 8);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	/**
	 * get the terminal id in the trade's result
	 * @return
	 */
	public String getTradeResultTerminalID() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		int length = uc0208.length();
		int tidStart = length-8-10;
		byte[] r = uc0208.getBytes(tidStart, 10);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	/**
	 * get the mac in the trade's result
	 * @return
	 */
	public String getTradeResultMacString() {
		if (uc0208.isEmpty()) {
			return NOTAVAILABLE;
		}
		int length = uc0208.length();
		int macStart = length-8;
		byte[] r = uc0208.getBytes(macStart,8);
		if (r!=null) {
			return util.byteArray2Hex(r);
		}
		return "10";
	}
	
	public String getTradeResultCardNO()
	{
		if (uc0300.isEmpty()) {
			return NOTAVAILABLE;
		}
		// The whole payload is decoded as text in the platform charset, not as hex.
		byte[] r = uc0300.getBytes(0,uc0300.length());
		if (r!=null) {
			return new String(r);
		}
		return "10";
	}
	
	/**
	 * setting Packet over des's data
	 * @param key
	 */
	public void setDesKey(byte[] key) {
		// The key goes to Packet through a static call, not to this reader's transport.
		Packet.setDesKey(key);
	}
	
	/**
	 * get the CC1 version
	 * @return
	 */
	public String getVersion() {
		return thePOS.getPOSVersion();
	}

	/**
	 * get the CPU1 version
	 * @return
	 */
	public String getCPU1Version() {
		return thePOS.getPOSCPU1Version();
	}
	/**
	 * get the unique ID
	 * @return
	 */
	public String getUID() {
		return thePOS.getUID();
	}
	
	/**
	 * do the second command 00 and 01
	 * @param cmdBytes
	 * @return
	 */
	public int doSecurityCommand(byte[] cmdBytes) {
		return thePOS.doSecurityCommand(cmdBytes);
	}

	public int doSigIn(String cmdBytes) {
		return thePOS.doSigIn(cmdBytes);
	}

	/**
	 * do the second command 04,so there is only one step for security
	 * @param cmd
	 * @return
	 */
	public int doSecurityCommandOneStep(String cmd) {
		return thePOS.doSecurityCommandOneStep(cmd);
	}
	
	/**
	 * get the mode for the pos
	 * @return
	 */
	public int getMode() {
		// The value passed to the constructor, even one that selected no specific transport.
		return pos_mode;
	}
	
	/**
	 * do transfer the command ,like apdu
	 * @param cmd
	 */
	public String doDirectTransfer(String cmd) {
		// cmd must be hex; its bytes go out as a CCID packet without the command header, and the
		// reply is read without interrupt handling.
		byte[] b = util.hex2byte(cmd);
		thePOS.sendPacket(new CommandDownCCID(b, b.length).getPacket());
		CommandUplink uc = thePOS.receiveCommandwithRetry(1, 5);
		// No reply or an empty one gives NOTAVAILABLE rather than an error code.
		if (uc == null || uc.isEmpty())
			return NOTAVAILABLE;
		// The hex covers the whole reply packet, header included.
		return util.byteArray2Hex(new CommandUpCCID(uc.p).getAllBytes());
	}

	public void sleep(int sec) {
		POS.sleep(sec);
	}
}
