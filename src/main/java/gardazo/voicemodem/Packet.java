/*
 * Builds and checks a framed packet: a 4-byte header (0x4D, 0x00, length, protocol version), then
 * data, a 4-byte MAC and a 1-byte CRC. The MAC XOR-folds the version and data into 8 bytes and
 * DES-encrypts them with a static key shared by every packet. The CRC covers every byte except
 * itself, MAC included, so buildMAC must run before buildCRC.
 */
package gardazo.voicemodem;

public class Packet {	
	private byte []bytes;
	private int dataLen=0;
	
	public static final int HEADER_LEN=4;	
	private static final int TAILER_LEN=5;	//= 4 bytes MAC , 1 byte CRC
	
	static byte [] DES_KEY=new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	
	public static final int OVERHEAD_LEN=HEADER_LEN+TAILER_LEN;

	public Packet(int len)
	{
		// Too small a length is taken as a data length: len 3 becomes 12 bytes with 3 data bytes,
		// while len 20 gives 11.
		if (len<HEADER_LEN+TAILER_LEN)
			len+=HEADER_LEN+TAILER_LEN;
		bytes=new byte[len];
		dataLen=len-HEADER_LEN-TAILER_LEN;
		buildPCI();
	}
	
	public Packet(byte []b)
	{
		if (b.length==0)
		{
			dataLen=0;
			bytes=new byte[HEADER_LEN+TAILER_LEN];	
		}else if (b.length<HEADER_LEN+TAILER_LEN)
		{
			dataLen=b.length;
			bytes=new byte[b.length+HEADER_LEN+TAILER_LEN];	
		}else{
			dataLen=b.length-HEADER_LEN-TAILER_LEN;
			// Longer arrays are used directly rather than copied, and buildPCI then overwrites
			// their first three bytes.
			bytes=b;
		}
		buildPCI();
	}
	
	public boolean isEmpty()
	{
		if (dataLen==0)
			return true;
		else
			return false;
	}
	
	private void buildPCI()
	{
		bytes[0]=0x4D;
		bytes[1]=0x00;
		// Covers data plus trailer, e.g. 10 data bytes give 15; values over 255 wrap in the byte
		// cast.
		bytes[2]=(byte)(dataLen+TAILER_LEN);
	}
	

	public byte [] calMAC()
	{
		// dataLen 10 gives 11 bytes plus 5 padding, 16 in all; dataLen 7 gives 8 plus a full zero
		// block, which leaves the XOR unchanged.
		int padding_len=8-((dataLen+1) % 8);
		byte []payload1=new byte[dataLen+1+padding_len];
		//bytes[3] is protocol version
		for (int i=0;i<dataLen+1;i++)
			payload1[i]=bytes[3+i];
		for (int i=dataLen+1;i<payload1.length;i++)
			payload1[i]=0;
		byte []payload=new byte[8];	
		for(int i=0;i<payload1.length;i++)
		{
			payload[i%8]= (byte)(payload[i%8]^payload1[i]);
		}
		return DES.encrypt(DES_KEY, payload);
	}
	
	public void buildMAC()
	{
		byte [] mac=calMAC();
		setMac(mac);		
	}

	/**
	 * The MAC occupies the four bytes just before the final CRC byte.
	 */
	private void setMac(byte [] m)
	{
		bytes[HEADER_LEN+TAILER_LEN+dataLen-2]=m[3];
		bytes[HEADER_LEN+TAILER_LEN+dataLen-3]=m[2];
		bytes[HEADER_LEN+TAILER_LEN+dataLen-4]=m[1];
		bytes[HEADER_LEN+TAILER_LEN+dataLen-5]=m[0];
	}

	public byte[] getMAC()
	{
		byte [] m=new byte[4];
		m[0]=bytes[HEADER_LEN+TAILER_LEN+dataLen-5];
		m[1]=bytes[HEADER_LEN+TAILER_LEN+dataLen-4];
		m[2]=bytes[HEADER_LEN+TAILER_LEN+dataLen-3];
		m[3]=bytes[HEADER_LEN+TAILER_LEN+dataLen-2];
		return m;
	}
	
	public boolean validMAC()
	{
		byte [] mac=calMAC();
		byte [] mac1=getMAC();
		if (mac[0]==mac1[0] && mac[1]==mac1[1] && mac[2]==mac1[2] && mac[3]==mac1[3]) 
		{
			Tip.d("MAC OK in received Packet");
			return true;
		}else{
			Tip.d("MAC Error in received Packet");
			Tip.d("Should be : "+util.byteArray2Hex(mac));
			Tip.d("Instead of: "+util.byteArray2Hex(mac1));
			return false;			
		}
	}
	
	public void setCRC(byte crc)
	{
		bytes[dataLen+HEADER_LEN+TAILER_LEN-1]=crc;
	}
	
	private byte calCRC()
	{
		// XOR of every byte except the last, which holds the CRC.
		byte crcbyte=bytes[0];
		for (int i=1; i<bytes.length-1; i++)
			crcbyte^=bytes[i];
		return crcbyte;
	}
	
	private boolean validCRC()
	{
		byte crc=calCRC();
		if (crc==getCRC()) 
		{
			Tip.d("CRC OK in received Packet");
			return true;
		}
		else
		{
			Tip.w("CRC Error in received Packet, should be:"+crc+" instead of "+getCRC());
			return false;
		}
	}
	
	public void buildCRC()
	{
		setCRC(calCRC());
	}
	
	public void setCRC(int crc)
	{
		setCRC((byte)crc);
	}
	
	public byte getCRC()
	{
		return bytes[dataLen+HEADER_LEN+TAILER_LEN-1];
	}
	
	public byte getProtocolVersion()
	{
		// It still returns bytes[3] after logging an invalid packet.
		if (!isValid())
		{
			Tip.w("Get protocol version from an invalid Packet");
			Tip.w(util.byteArray2Hex(bytes));
		}
		return bytes[3];
	}
	
	public boolean isValid()
	{
		if (bytes[0]!=(byte)0x4D)
		{	
			Tip.w("packet is not valid cause not 0x4D");
			return false;
		}
		if (bytes[1]!=0x00)
		{
			Tip.w("packet is not valid cause len error");
			return false;
		}
		if (!validCRC())
			return false;
		return true;
	}
	
	public int len()
	{
		return dataLen;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	/**
	 * Offsets count from the start of data; there is no bounds check, so a bad offset throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setByte(int offset,byte dat)
	{
		bytes[HEADER_LEN+offset]=dat;
	}
	
	public void setByte(int offset,int dat)
	{
		bytes[HEADER_LEN+offset]=(byte)dat;
	}
	
	public byte getByte(int offset)
	{
		// Reading past the end returns 0 and logs a warning instead of throwing.
		if (HEADER_LEN+offset<bytes.length)
			return bytes[HEADER_LEN+offset];
		else
		{
			Tip.w("GetByte Packet len Overflow");
			return 0;
		}
	}
	
	public static void setDesKey(byte []KEY)
	{
		Tip.i("TCK");
		if (KEY.length==8)
			DES_KEY=KEY;
		else if (KEY.length==16)
		{
			byte []deskey=new byte[8];
			for (int i=0;i<8;i++)
				deskey[i]=(byte) (KEY[i]^KEY[i+8]);
			DES_KEY=deskey;
		}
		else
			Tip.i("TCK length error ");
	}
	

}
