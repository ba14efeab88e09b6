/*
 * Builds, parses and serializes a binary packet of fourteen fields in wire order: eleven
 * fixed-size header fields, then variable From, Options and Data sections whose sizes come from
 * the FL, HL and DL header fields. Reading fills fieldValues and records per-field byte counts in
 * fieldLengths, either from a stream through readHeader then readBody, or from one or more
 * datagrams through readUdp. Setters fill the same arrays and keep HL and DL consistent with the
 * variable sections, and validateLengths gates Write, writeUdp and getAllValue. Getters check each
 * field's state before decoding, and when CryptoID is 1, Options and Data pass through IdeaSolar
 * on set and get.
 */
package com.sysalor.cxs.util;

import com.sysalor.cxs.crypto.IdeaSolar;
import com.renriza.mobilesdk.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Cloneable so a prepared or parsed packet can be copied; clone decides which arrays are
 * duplicated and which stay shared.
 */
public class CxnetParser implements Cloneable
{
	/**
	 * One buffer per field, indexed 0 to 13 in wire order. Fixed fields get exactly fieldSizes[i]
	 * bytes; From, Options and Data start null and are allocated or grown once their length is
	 * known, so a reused buffer can be longer than the current field.
	 */
	private byte[][] fieldValues;
	/**
	 * Bytes actually read or set per field: -100 means not set yet, -1 is the end-of-stream result
	 * of CXSUtil.readAll, and any other value is a byte count compared against fieldSizes or the
	 * header-derived lengths.
	 */
	private int[] fieldLengths;
	/**
	 * Expected size of each field. Entries 11 to 13 start at 0 and are overwritten from FL, HL and
	 * DL during parsing, so after a read they describe the last packet.
	 */
	private int[] fieldSizes = new int[14];
	/**
	 * Receive buffer for readUdp, allocated on first use and kept across calls; resetBuffers(true)
	 * drops it.
	 */
	private byte[] udpBuffer;
	/**
	 * Size in bytes of udpBuffer and therefore the largest datagram a single receive can hold.
	 */
	private int maxUdpSize = 10240;
	/**
	 * Single DatagramPacket reused for every receive in readUdp and returned to its caller.
	 */
	private DatagramPacket udpPacket;
	/**
	 * Upper bound for DL in both parsing and setters; getAllValue also uses it to bound the whole
	 * packet.
	 */
	private int maxDataLength = 1024000;
	/**
	 * Index where the data bytes start inside fieldValues[13]. It is nonzero only after the
	 * unencrypted branch of setData(data, offset, len), which keeps the caller's array instead of
	 * copying it.
	 */
	private int dataOffset;

	public CxnetParser()
	{	
		// Full reset, so every fixed field has its buffer before any setter or read runs.
		resetBuffers(true);
	}
	
	/**
	 * With reset true, rebuilds sizes and buffers; in every case all fieldLengths entries become
	 * -100, so values left over from a previous packet fail validateLengths and checkFieldState
	 * until read or set again.
	 */
	private void resetBuffers(boolean reset)
	{
		if(reset)
		{
			fieldSizes[0] = 1;		// constant 65
			fieldSizes[1] = 1;		// version
			fieldSizes[2] = 2;		// hl
			fieldSizes[3] = 2;		// fl
			fieldSizes[4] = 1;		// direction(0~255)
			fieldSizes[5] = 4;		// dl
			fieldSizes[6] = 2;		// serviceid
			fieldSizes[7] = 2;		// service actionid
			fieldSizes[8] = 2;		// cryptoid
			fieldSizes[9] = 2;		// target serverid
			fieldSizes[10] = 8;		// target->user id or conference id
			fieldSizes[11] = 0;		// variable length
			fieldSizes[12] = 0;		// variable length
			fieldSizes[13] = 0;		// variable length

			
			// Fields 11 to 13 have size 0 here and stay null until their lengths are known.
			fieldValues = new byte[fieldSizes.length][];
			for(int i=0;i<fieldSizes.length;i++)
			{
				if(fieldSizes[i] > 0)
				{
					fieldValues[i] = new byte[fieldSizes[i]];
				}
				else
				{
					fieldValues[i] = null;
				}
			}		
			// The UDP buffer and packet are recreated lazily by readUdp after a full reset.
			udpBuffer = null;
			udpPacket = null;

		}
		
		// Allocated once and reused, since only its contents are reset.
		if(fieldLengths == null)
		{
			fieldLengths = new int[fieldSizes.length];				
		}
		
		for(int i=0;i<fieldLengths.length;i++)
		{
			fieldLengths[i] = -100;
		}
	}

	/**
	 * Reads the first byte under the socket's current timeout, then reads the rest with a timeout
	 * of at least 100 ms. For example, a timeout of 0 becomes 100 for the body and is set back to
	 * 0 afterwards.
	 */
	public void ReadSpecial(Socket socket, DataInputStream in) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception
	{
		resetBuffers(false);

		readHeader(in);

		int timeout = socket.getSoTimeout();
		if(timeout < 100)
		{
			socket.setSoTimeout(100);	
		}
	
		try
		{
			readBody(in);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{	
			// Runs on success and on failure, so a timeout raised for the body never leaks to the
			// caller's socket.
			socket.setSoTimeout(timeout);
		}
	}
	
	/**
	 * Parses one whole packet from the stream, from the name byte through Data.
	 */
	public void Read(DataInputStream in) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception
	{
		resetBuffers(false);
					
		readHeader(in);
	
		readBody(in);
	}
	
	
	/**
	 * For callers that already consumed the first byte: it is stored as the name field with length
	 * 1 and parsing resumes at the version field. fieldLengths is not reset here; readBody
	 * overwrites entries 1 to 13.
	 */
	public void Read(DataInputStream in, byte[] data) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception
	{
		fieldLengths[0] = 1; // package name
		fieldValues[0] = data;

		readBody(in);
	}

	
	/**
	 * Reads only the one-byte name field. A -1 from readAll becomes EndOfStreamException and a
	 * value other than 65 becomes HasNotSetException.
	 */
	private void readHeader(DataInputStream in) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception		
	{
		try
		{
			fieldLengths[0] = CXSUtil.readAll(in, fieldValues[0], fieldSizes[0], true);
			if(fieldLengths[0] == -1)
			{
				throw new EndOfStreamException("CxnetParser.Read(): Error - client probably typed ^C or closed the socket to cause inputstream to end....");
			}
	
			if(CXSUtil.byte2int(fieldValues[0]) != 65)
			{
				throw new HasNotSetException("CxnetParser: Error - pkg name not right...name=" + CXSUtil.byte2int(fieldValues[0]));
			}
		}
		catch(InterruptedIOException e)
		{
			// InterruptedIOException is a subclass of IOException, so this clause must come first
			// or socket timeouts would be reported as connection resets.
			throw e;
		}
		catch(IOException e)
		{
			// Every other I/O failure is reported as a connection reset, with the original message
			// appended.
			throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...." + e.getMessage());
		}
		catch(Exception e)
		{
			// Anything else, including the two exceptions thrown above, is logged with its stack
			// trace and rethrown unchanged.
			LogUtils.println("-------- e=" + e.toString());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads fields 1 to 13 in order. From, Options and Data get their sizes from FL (index 3), HL
	 * (index 2) and DL (index 5), which works only because those indices come before 11.
	 */
	private void readBody(DataInputStream in) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception		
	{
		try
		{
			for(int i=1;i<fieldSizes.length;i++)
			{
				// An absent Options or Data section has size 0 and counts as fully read without
				// consuming any bytes.
				if(fieldSizes[i] == 0) 
				{
					fieldLengths[i] = 0; 
					continue; 
				}			

				// The byte count comes from fieldSizes, not the buffer length, because reused From
				// and Options buffers can be longer than the current field.
				fieldLengths[i] = CXSUtil.readAll(in, fieldValues[i], fieldSizes[i], false);

				if(i == 1)
				{
					int ver = CXSUtil.byte2int(fieldValues[i]);
					// Only versions 1, 2 and 3 are accepted, the same set writeFields allows.
					if(ver != 3 && ver != 1 && ver != 2) throw new HasNotSetException("CxnetParser: Error - pkg version not right...version=" + ver);
				}	
				else if(i == 3) // FL field
				{
					int fl = CXSUtil.byte2int(fieldValues[i]);
					// From must be 1 to 32767 bytes. validateLengths later also requires a
					// multiple of 16 that is at least 16.
					if(fl <= 32767 && fl > 0)
					{
						fieldSizes[11] = fl; // set field size of FROM
						// The buffer only grows, so a shorter From reuses the larger array.
						if(fieldValues[11] == null || fieldValues[11].length < fl)
						{
							fieldValues[11] = new byte[fl];
						}
					}
					else
					{
						throw(new Exception("invalid from len," + fl));
					}
					
					// HL counts the 27 fixed header bytes (1+1+2+2+1+4+2+2+2+2+8) plus From plus
					// Options. For example, HL 75 with FL 32 gives 16 option bytes, and HL 59 with
					// FL 32 gives none. HL is already available because index 2 was read before
					// index 3.
					int ol = CXSUtil.byte2int(fieldValues[2]) - fl - 27;
					if(ol <= 32767 && ol >= 0)
					{
						if(ol > 0)
						{
							fieldSizes[12] = ol;
							if(fieldValues[12] == null || fieldValues[12].length < ol)
							{
								fieldValues[12] = new byte[ol];
							}
						}
						else
						{
							// A size of 0 makes the loop skip field 12 and record its length as 0.
							fieldSizes[12] = 0;
						}
					}
					else
					{
						throw(new Exception("invalid options len," + ol));
					}
				}
				else if(i == 5)
				{
					int dl = CXSUtil.byte2int(fieldValues[i]);
					// The new data buffer is read from its start, so any offset kept from an
					// earlier setData no longer applies.
					dataOffset = 0;
					// DL must be between 0 and maxDataLength. A value outside that range aborts
					// before any data is read, so no oversized buffer is allocated.
					if(dl <= maxDataLength && dl >= 0)
					{
						if(dl > 0)
						{
							fieldSizes[13] = dl;
							// A fresh buffer, since the old one may be an array handed to setData.
							fieldValues[13] = new byte[dl];
						}
						else
						{
							fieldSizes[13] = 0;
						}
					}
					else
					{
						throw(new Exception("invalid data len," + dl));
					}
				}
			}
			
			// A field whose readAll result differs from its expected size, or a From that is not a
			// positive multiple of 16, fails here even though the loop finished.
			if(!validateLengths()) throw new HasNotSetException("CxnetParser.Read(): Error - some of the fields are not successfully read....");
		}
		catch(InterruptedIOException e)
		{
			throw e;
		}
		catch(IOException e)
		{
			throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...." + e.getMessage());
		}
	}

	
	/**
	 * Assembles one packet from as many datagrams as needed. A field is copied only once all its
	 * bytes are available, and the unparsed tail of each datagram is prepended to the next one.
	 * The loop ends when all 14 fields are filled, and any bytes after the packet in the last
	 * datagram are dropped.
	 */
	public DatagramPacket readUdp(DatagramSocket udpsock) throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception
	{
		byte[] packetData = null;
		int remaining = 0;
		int cp = 0;
		int i;

		resetBuffers(false);
		
		try
		{		
			if(udpBuffer == null) udpBuffer = new byte[maxUdpSize];
			do
			{	
				// keep the unparsed tail of the previous datagram
				byte[] oldPacket;
				// The tail is copied out before receive, because packetData can be udpBuffer
				// itself and the next receive overwrites it.
				if(remaining > 0)
				{
					oldPacket = new byte[remaining];
					System.arraycopy(packetData, cp, oldPacket, 0, remaining);
				}
				else
				{
					oldPacket = null;
				}

				if(udpPacket == null) udpPacket = new DatagramPacket(udpBuffer, udpBuffer.length);
				udpsock.receive(udpPacket);
				
				packetData = udpPacket.getData();
				cp = udpPacket.getOffset();
				remaining = udpPacket.getLength();
		
				// Example: 5 leftover bytes plus a 100-byte datagram give a 105-byte array scanned
				// from index 0.
				if(oldPacket != null)
				{
					byte[] newPacket = new byte[oldPacket.length + remaining];
					System.arraycopy(oldPacket, 0, newPacket, 0, oldPacket.length);
					System.arraycopy(packetData, cp, newPacket, oldPacket.length, remaining);
					remaining = newPacket.length;
					packetData = newPacket;
					cp = 0;
				}

				// Each pass starts at field 0 but skips fields whose length is no longer -100, so
				// parsing resumes at the first unfilled field.
				for(i=0;i<fieldSizes.length;i++)
				{
					if(fieldLengths[i] != -100) continue;
					if(fieldSizes[i] == 0) 
					{
						fieldLengths[i] = 0; 
						continue; 
					}
					// Leaving i below fieldSizes.length keeps the do-while running. The partial
					// field's bytes stay counted in remaining and become the carried tail.
					if(remaining < fieldSizes[i]) // not enough data for this field, wait for the next datagram
					{
						break;
					}		
			
					// Whole-field copies only, so every filled field has exactly its expected
					// size.
					fieldLengths[i] = fieldSizes[i];
					System.arraycopy(packetData, cp, fieldValues[i], 0, fieldLengths[i]);			
	
					cp += fieldLengths[i];
					remaining -= fieldLengths[i];
	
					// The name byte is checked here because datagram parsing starts at field 0,
					// unlike readBody.
					if(i == 0)
					{
						if(CXSUtil.byte2int(fieldValues[i]) != 65)
						{
							throw new HasNotSetException("CxnetParser: Error - pkg name not right...name=" + CXSUtil.byte2int(fieldValues[0]));
						}
					}
					else if(i == 3) // FL field
					{
						int fl = CXSUtil.byte2int(fieldValues[i]);
						if(fl <= 32767 && fl > 0)
						{
							fieldSizes[11] = fl; // set field size of FROM
							if(fieldValues[11] == null || fieldValues[11].length < fl)
							{
								fieldValues[11] = new byte[fl];
							}
						}
						else
						{
							throw(new Exception("invalid from len," + fl));
						}
						
						// Field 2 is already filled, since fields are taken strictly in index
						// order and this branch runs for index 3.
						int ol = CXSUtil.byte2int(fieldValues[2]) - fl - 27;
						if(ol <= 32767 && ol >= 0)
						{
							if(ol > 0)
							{
								fieldSizes[12] = ol;
								if(fieldValues[12] == null || fieldValues[12].length < ol)
								{
									fieldValues[12] = new byte[ol];
								}
							}
							else
							{
								fieldSizes[12] = 0;
							}
						}
						else
						{
							throw(new Exception("invalid options len," + ol));
						}
					}
					else if(i == 5)
					{
						int dl = CXSUtil.byte2int(fieldValues[i]);
						dataOffset = 0;
						if(dl <= maxDataLength && dl >= 0)
						{
							if(dl > 0)
							{
								fieldSizes[13] = dl;
								// Always a fresh buffer, matching readBody's data handling.
								fieldValues[13] = new byte[dl];
							}
							else
							{
								fieldSizes[13] = 0;
							}
						}
						else
						{
							throw(new Exception("invalid data len," + dl));
						}
					}
				}
			}
			while(i < fieldSizes.length);
	
			// Returns the shared packet, so its address and port are those of the last datagram
			// received.
			return udpPacket;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same bytes as Write but without a flush, leaving that to the caller.
	 */
	public void WriteHttp(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception
	{
		writeFields(out);
	}
	
	/**
	 * Flushes so the whole packet leaves the buffered stream at once.
	 */
	public void Write(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception
	{
		writeFields(out);
		out.flush();
	}
	
	/**
	 * Checks all lengths and the name and version values, then writes every field with a positive
	 * length in index order. Absent Options or Data are skipped because their length is 0.
	 */
	private void writeFields(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception
	{
		if(!validateLengths()) throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
		
		int ver = CXSUtil.byte2int(fieldValues[1]);
		
		if(CXSUtil.byte2int(fieldValues[0]) != 65 || (ver != 3 && ver != 1 && ver != 2))
		{
			throw new HasNotSetException("CxnetParser: Error - pkg name and version not right...");
		}
		for(int i=0;i<fieldSizes.length;i++)
		{
			if(fieldLengths[i] > 0) 
			{ 	
				// Data starts at dataOffset because setData(data, offset, len) may have kept the
				// caller's array.
				if(i < 13)
					out.write(fieldValues[i], 0, fieldLengths[i]); 
				else
					out.write(fieldValues[13], dataOffset, fieldLengths[i]);
			}
		}	
	}
	
	/**
	 * Sends the whole packet as one datagram built by getAllValue, which checks the lengths again.
	 */
	public void writeUdp(DatagramSocket sock, InetAddress to, int port) throws HasNotSetException, Exception
	{
		if(!validateLengths()) throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
		byte[] packetData = getAllValue();
		DatagramPacket p = new DatagramPacket(packetData, packetData.length, to, port);
		sock.send(p);
	}
	
	/**
	 * Fields 0 to 10 must be exactly their fixed size. From must equal FL and be a positive
	 * multiple of 16, Options must equal HL minus FL minus 27, and Data must equal DL. For
	 * example, FL 32 and HL 59 require an Options length of 0.
	 */
	private boolean validateLengths()
	{
		for(int i=0;i<fieldSizes.length;i++)
		{
			if(i < 11) // fixed-size fields
			{
				if(fieldLengths[i] != fieldSizes[i]) 
				{
					return false;
				}
			}
			else if(i == 11) // From
			{
				if(fieldLengths[i] != CXSUtil.byte2int(fieldValues[3]) || fieldLengths[i] < 16 || fieldLengths[i]%16 != 0)
				{
					return false;
				}
			}
			else if(i == 12)	// Options
			{
				if(fieldLengths[i] != CXSUtil.byte2int(fieldValues[2]) - CXSUtil.byte2int(fieldValues[3]) - 27) 
				{
					return false;
				}
			}
			else if(i == 13) // Data
			{
				if(fieldLengths[i] != CXSUtil.byte2int(fieldValues[5]))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Besides the name, this resets ServerID to "**" and Dir to 0, so custom values for those must
	 * be set after this call.
	 */
	public void setName(int name) throws InvalidContentException
	{
		if(name == 65)
			storeField(0, name);
		else
			throw new InvalidContentException("CxnetParser: Error - Name field value is invalid while setting....");
		setServerID("**");
		setDir(0);
	}
	
	/**
	 * No range check here. writeFields rejects versions other than 1, 2 and 3.
	 */
	public void setVersion(int ver)
	{
		storeField(1, ver);
	}
	
	/**
	 * Accepts 0 to 32767. Callers normally get HL through setFl and the setOptions family rather
	 * than directly.
	 */
	public void setHl(int hl) throws InvalidContentException
	{
		if(hl < 0 || hl > 32767) throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
		storeField(2, hl);
	}
	
	/**
	 * Once Options has a length (not -100), HL is recomputed from it. For example, FL 32 with 4
	 * option bytes gives HL 63. Before any Options are set, HL is left for setOptions to fill.
	 */
	public void setFl(int fl) throws InvalidContentException
	{
		if(fl < 16 || fl > 32767) throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
		storeField(3, fl);
		if(fieldLengths[12] >= 0)	setHl(fl + 27 + fieldLengths[12]); 
	}

	public void setDir(int dir) throws InvalidContentException
	{
		// Only the upper bound is checked, keeping values within the one-byte field.
		if(dir >= 256) throw new InvalidContentException("CxnetParser: Error - Direction field value is invalid while setting....");
		storeField(4, dir);
		// A nonzero direction forces version 3, so a later setVersion call overrides it.
		if(dir != 0) setVersion(3);

	}	
	
	public void setDl(int dl) throws  InvalidContentException
	{
		// DL is only the header value; the setData methods keep it equal to the stored data
		// length.
		if(dl >= 0 && dl <= maxDataLength)
			storeField(5, dl); 
		else
			throw new InvalidContentException("CxnetParser: Error - DLength field value is invalid while setting....");
	}
	
	public void setServiceID(int i) throws InvalidContentException
	{
		// Limits the value to the signed 16-bit range of the two-byte field; the same check guards
		// ActionID and CryptoID.
		if(i <= 32767 && i >= -32768) 
			storeField(6, i); 
		else
			throw new InvalidContentException("CxnetParser: Error - ServiceID field value is invalid while setting....");
	}

	public void setActionID(int i) throws InvalidContentException
	{
		if(i <= 32767 && i >= -32768) 
			storeField(7, i); 
		else
			throw new InvalidContentException("CxnetParser: Error - ActionID field value is invalid while setting....");
	}
	
	public void setCryptoID(int no) throws InvalidContentException
	{
		if(no <= 32767 && no >= -32768) 
			storeField(8, no); 
		else
			throw new InvalidContentException("CxnetParser: Error - CryptoID field value is invalid while setting....");
	}
	
	/**
	 * The string must encode to exactly two bytes in the platform default charset, which fills the
	 * two-byte field completely.
	 */
	public void setServerID(String serverID) throws InvalidContentException
	{
		byte[] bServerID = serverID.getBytes();
		if(bServerID.length != 2)
		{
			throw new InvalidContentException("CxnetParser: Error - ServerID field value is invalid while setting....");
		}
		System.arraycopy(bServerID, 0, fieldValues[9], 0, bServerID.length);
		fieldLengths[9] = bServerID.length;
	}
	
	/**
	 * Copies the bytes and sets FL to their length, which also updates HL when Options is already
	 * set. setFl rejects lengths below 16.
	 */
	public void setFrom(byte[] from) throws InvalidContentException
	{
		if(from.length >= 32767)
			throw new InvalidContentException("CxnetParser: Error - From field value is invalid while setting....");
		
		if(fieldValues[11] == null || fieldValues[11].length < from.length)
		{
			fieldValues[11] = new byte[from.length];
		}
		
		System.arraycopy(from, 0, fieldValues[11], 0, from.length);
		fieldLengths[11] = from.length;
		setFl(fieldLengths[11]);
	}

	public void setFrom() throws InvalidContentException, RandomFormatException
	{
		// Uses the all-zero 32-character string, which setTo(String) also treats as its zero
		// value.
		setFrom("00000000000000000000000000000000");
	}
	
	public void setFrom(String from) throws InvalidContentException, RandomFormatException
	{
		// FL is then set to 16.
		setFrom(CXSRandom.String2bytes(from));
		setFl(16);
	}
		
	/**
	 * Concatenates 16-byte entries into From and sets FL. For example, three entries give 48 bytes
	 * and FL 48. An empty vector leaves length 0, which setFl rejects.
	 */
	public void setFroms(Vector<byte[]> from) throws InvalidContentException
	{
		fieldLengths[11] = 0;
		
		if((16 * from.size()) >= 32767) throw new InvalidContentException("CxasParser: Error - From field value is to long while setting....");

		if(fieldValues[11] == null || fieldValues[11].length < (16 * from.size()))
		{
			fieldValues[11] = new byte[16*from.size()];
		}
		
		for(int i=0;i<from.size();i++)
		{
			byte[] b = from.get(i);

			if(b.length != 16)
				throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");
				
			System.arraycopy(b, 0, fieldValues[11], i * 16, 16);
			fieldLengths[11] += 16;
		}
		setFl(fieldLengths[11]);
	}

	/**
	 * Writes one 16-byte entry at slot index and sets the From length to cover slots 0 through
	 * index. For example, index 2 fills bytes 32 to 47 and gives length 48. Because (index+1)*16
	 * must stay below 32767, index can be at most 2046.
	 */
	public void setFrom(byte[] from, int index) throws InvalidContentException
	{
		if(from.length != 16 || (index + 1) * 16 >= 32767)
			throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");
		if(fieldValues[11] == null)
		{
			fieldValues[11] = new byte[(index + 1) * 16];
		}
		else if(fieldValues[11].length < (index + 1) * 16)
		{
			// Earlier slots are copied into the grown buffer, so entries set before are kept.
			byte[] tmp = new byte[fieldValues[11].length];
			System.arraycopy(fieldValues[11], 0, tmp, 0, fieldValues[11].length);
			fieldValues[11] = new byte[(index + 1) * 16];
			System.arraycopy(tmp, 0, fieldValues[11], 0, tmp.length);
		}
		System.arraycopy(from, 0, fieldValues[11], index*16, from.length);
		fieldLengths[11] = (index + 1) * 16;
		setFl(fieldLengths[11]);
	}

	public void setFrom(String from, int index) throws InvalidContentException, RandomFormatException
	{
		setFrom(CXSRandom.String2bytes(from), index);
	}
		
	public void setTo(byte[] to) throws  InvalidContentException
	{
		// The length is recorded as given, but getTo and validateLengths accept only 8 bytes.
		System.arraycopy(to, 0, fieldValues[10], 0, to.length);
		fieldLengths[10] = to.length;		
	}

	public void setTo(String to) throws InvalidContentException, RandomFormatException
	{
		// The all-zero string stands for the value 0. Any other value must be a decimal long of at
		// most 12 characters, for example "123456". Any parse failure becomes
		// InvalidContentException.
		if(to.equals("00000000000000000000000000000000"))
		{	
			setTo();
		}
		else
		{
			try
			{
				if(to.length() > 12) throw new Exception();	
				setTo(CXSUtil.long2byte(Long.parseLong(to), 8)); 
			}
			catch(Exception e)
			{
				throw new InvalidContentException("Invalid Conference ID");
			}
		}
	}
	
	public void setTo(long to) throws InvalidContentException, RandomFormatException
	{
		setTo(CXSUtil.long2byte(to, 8));
	}
	
	public void setTo() throws InvalidContentException, RandomFormatException
	{
		// Zero is the value getStgTo turns back into the all-zero string.
		setTo(0L);
	}	

	/**
	 * Marks Options as empty and, if From is set, sets HL to From plus 27. For example, a 16-byte
	 * From gives HL 43.
	 */
	public void setOptions() throws InvalidContentException
	{
		fieldLengths[12] = 0;
		
		if(fieldLengths[11] > 0)
		{
			setHl(fieldLengths[11] + 27); 
												
		}
	}
	
	public void setOptions(byte[] options) throws InvalidContentException
	{
		// 32740 is 32767 minus the 27 fixed header bytes, so HL cannot exceed 32767 while From is
		// empty. With a From of length f, HL reaches f plus 27 plus the option length, which setHl
		// rejects above 32767.
		if(options.length > 32740) throw new InvalidContentException("CxnetParser: Error - Options field overflows (" + options.length + ", maximum:32740) while setting a byte array....");
		int cryptoID = 0;
		try
		{
			// CryptoID must be set before Options; an unset CryptoID turns into
			// InvalidContentException here.
			cryptoID = getCryptoID();
		}
		catch(Exception e)
		{
			throw(new InvalidContentException(e.getMessage()));	
		}
		
		if(cryptoID == 1)
		{
			byte[] eB = new IdeaSolar().encryptSolar(options, 0);
			
			if(eB.length > 32740) throw new InvalidContentException("CxnetParser: Error - Options field overflows (" + eB.length + ", maximum:32740) while setting a byte array....");

			if(fieldValues[12] == null || fieldValues[12].length < eB.length)
			{
				fieldValues[12] = new byte[eB.length];
			}		
	
			System.arraycopy(eB, 0, fieldValues[12], 0, eB.length);
			fieldLengths[12] = eB.length;
			// When From is still unset (-100), HL is left alone and is computed later by setFl.
			if(fieldLengths[11] >= 0) 
			{
				setHl(fieldLengths[11] + 27 + fieldLengths[12]); 
			}
		}
		else
		{
			if(fieldValues[12] == null || fieldValues[12].length < options.length)
			{
				fieldValues[12] = new byte[options.length];
			}		
	
			System.arraycopy(options, 0, fieldValues[12], 0, options.length);
			fieldLengths[12] = options.length;

			if(fieldLengths[11] >= 0) 
			{
				setHl(fieldLengths[11] + 27 + fieldLengths[12]); 
			}										
		}
	}
	
	// copies the first len bytes as they are, without encryption
	public void setOrgOptions(byte[] options, int len) throws InvalidContentException
	{
		// CryptoID is not consulted, unlike setOptions(byte[]), so getOptions still decrypts these
		// bytes when CryptoID is 1.
		if(len > options.length) throw new InvalidContentException("CxnetParser: Error - Options field's length is short than length....");
		if(options.length > 32740) throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a byte array....");

		if(fieldValues[12] == null || fieldValues[12].length < len)
		{
			fieldValues[12] = new byte[len];
		}

		System.arraycopy(options, 0, fieldValues[12], 0, len);
		fieldLengths[12] = len;
		if(fieldLengths[11] >= 0) 
		{
			setHl(fieldLengths[11] + 27 + fieldLengths[12]); 
		}										
	}

	public void setOptions(int options) throws InvalidContentException
	{
		if(options < Integer.MIN_VALUE || options > Integer.MAX_VALUE) throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a int....");
		// Stored as the 4 bytes produced by CXSUtil.int2byte, which getIntOptions reads back.
		setOptions(CXSUtil.int2byte(options, 4));
	}
	
	public void setOptions(long options) throws InvalidContentException
	{
		// Stored as the 8 bytes produced by CXSUtil.long2byte, which getLngOptions reads back.
		setOptions(CXSUtil.long2byte(options, 8));
	}
		
	/**
	 * Encodes as UTF-8, falling back to the default charset. The character-count check runs first
	 * and the encoded length is checked again in setOptions(byte[]).
	 */
	public void setOptions(String options) throws InvalidContentException
	{
		if(options.length() > 32740) 
		{
			throw new InvalidContentException("CxnetParser: Error -  Options field overflows while setting a String");
		}
		byte[] bOpt = null;
		try
		{
        	bOpt = options.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException uee) {
	        bOpt = options.getBytes();
	    }
		setOptions(bOpt);
	}
	
	/**
	 * Properties.store writes a date comment line before the entries. Any failure, including an
	 * option overflow, becomes the same InvalidContentException.
	 */
	public void setOptions(Properties options) throws InvalidContentException
	{
		try
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			options.store(bao, null);	
			setOptions(bao.toByteArray());
		}
		catch(Exception e)
		{
			throw new InvalidContentException("CxnetParser: Error - Option transform failure while setting a Properties object....");
		}
	}
	
	/**
	 * DL becomes 0, so writeFields and getAllValue emit no Data bytes.
	 */
	public void setData() throws InvalidContentException
	{
		fieldLengths[13] = 0;		
		setDl(0);
		dataOffset = 0;
	}	
						
	/**
	 * Always copies into a new array and resets dataOffset, so an array kept by the offset variant
	 * is never written into. When CryptoID is 1, the data is encrypted first and the encrypted
	 * length becomes DL.
	 */
	public void setData(byte[] data) throws InvalidContentException
	{
		if(data.length > maxDataLength) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");
		
		int cryptoID = 0;
		try
		{
			cryptoID = getCryptoID();
		}
		catch(Exception e)
		{
			throw(new InvalidContentException(e.getMessage()));	
		}
		
		if(cryptoID == 1)
		{
			byte[] eB = new IdeaSolar().encryptSolar(data, 0);
			
			if(eB.length > maxDataLength) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

			fieldValues[13] = new byte[eB.length];
	
			System.arraycopy(eB, 0, fieldValues[13], 0, eB.length);
			fieldLengths[13] = eB.length;
			setDl(fieldLengths[13]);
			dataOffset = 0;
		}
		else
		{
			fieldValues[13] = new byte[data.length];
	
			System.arraycopy(data, 0, fieldValues[13], 0, data.length);
			fieldLengths[13] = data.length;
			setDl(fieldLengths[13]);
			dataOffset = 0;
		}
	}

	/**
	 * With CryptoID 1, the given range is encrypted into a new array. Otherwise the caller's array
	 * is kept by reference with dataOffset, for example offset 10 and len 100 send bytes 10 to
	 * 109, so the caller must not change it before the packet is written.
	 */
	public void setData(byte[] data, int offset, int len) throws InvalidContentException
	{
		if(len > maxDataLength) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");
		
		int cryptoID = 0;
		try
		{
			cryptoID = getCryptoID();
		}
		catch(Exception e)
		{
			throw(new InvalidContentException(e.getMessage()));	
		}
		
		if(cryptoID == 1)
		{
			byte[] eB = new IdeaSolar().encryptSolar(data, offset, len);
			
			if(eB.length > maxDataLength) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

			fieldValues[13] = new byte[eB.length];
	
			System.arraycopy(eB, 0, fieldValues[13], 0, eB.length);
			fieldLengths[13] = eB.length;
			setDl(fieldLengths[13]);
			dataOffset = 0;
		}
		else
		{
			fieldValues[13] = data;
			fieldLengths[13] = len;
			setDl(fieldLengths[13]);
			dataOffset = offset;
		}
	}
	
	
	// copies the first len bytes as they are, without encryption
	public void setOrgData(byte[] data, int len) throws InvalidContentException
	{
		// Copies the first len bytes into a new array without consulting CryptoID, and DL becomes
		// len.
		if(len > data.length) throw new InvalidContentException("CxnetParser: Error - Data field's length is short than length....");
		if(len > maxDataLength) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");
		
		fieldValues[13] = new byte[len];
							
		System.arraycopy(data, 0, fieldValues[13], 0, len);
		fieldLengths[13] = len;
		setDl(fieldLengths[13]);
		dataOffset = 0;
	}
	
	public void setData(int data) throws InvalidContentException
	{
		if(data < Integer.MIN_VALUE || data > Integer.MAX_VALUE) throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a int....");
		// Stored as the 4 bytes produced by CXSUtil.int2byte, which getIntData reads back.
		setData(CXSUtil.int2byte(data, 4));
	}	
	
	public void setData(long data) throws InvalidContentException
	{
		// Stored as the 8 bytes produced by CXSUtil.long2byte, which getLngData reads back.
		setData(CXSUtil.long2byte(data, 8));
	}	
	
	/**
	 * Encodes as UTF-8, falling back to the default charset, then goes through setData(byte[]) so
	 * the size check and encryption apply.
	 */
	public void setData(String data) throws InvalidContentException
	{
		if(data.length() > maxDataLength) 
		{
			throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a String....");
		}
		byte[] bDat = null;
		try
		{
        	bDat = data.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException uee) {
	        bDat = data.getBytes();
	    }
		setData(bDat);
	}
	
	/**
	 * Serializes the Properties with store into a byte stream and passes the bytes to
	 * setData(byte[]). Any failure becomes InvalidContentException.
	 */
	public void setData(Properties data) throws InvalidContentException
	{
		try
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			data.store(bao, null);	
			data.store(bao, null);	
			setData(bao.toByteArray());
		}
		catch(Exception e)
		{
			throw new InvalidContentException("CxnetParser: Error - Data transform failure while setting a Properties object....");
		}
	}
	
	/**
	 * Sets the header fields in an order that matters: the name first, because it resets ServerID
	 * and Dir, and CryptoID before any Options or Data. Options and Data still need their own
	 * setters before validateLengths can pass.
	 */
	public void setAll(int mode, int serviceID, int actionID, int cryptoID, byte[] sign, byte[] serialNo) throws InvalidContentException
	{
		setName(65); // "A"
		setVersion(mode);
		setServiceID(serviceID);
		setActionID(actionID);
		setCryptoID(cryptoID);
		setFrom(sign);
		setTo(serialNo);
	}

	public int getName() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		// Like the other fixed-field getters, this returns the decoded value only when the field
		// has its full size, and otherwise throws per getFieldValue.
		return getFieldValue(0);	
	}

	public int getVersion() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(1);
	}

	public int getHl() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(2);	
	}
	
	/**
	 * Falls back to 16 instead of throwing when FL has not been fully read or set.
	 */
	public int getFl() 
	{
		if(fieldLengths[3] == fieldSizes[3])
			return CXSUtil.byte2int(fieldValues[3]);
		else
			return 16;
	}
	
	/**
	 * Falls back to 0 when Dir is not fully read or set.
	 */
	public int getDir()
	{
		if(fieldLengths[4] == fieldSizes[4])
			return CXSUtil.byte2int(fieldValues[4]);
		else
			return 0;
	}
	
	public int getDl() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(5);
	}
	
	public int getServiceID() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(6);
	}
	
	public int getActionID() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(7);
	}	
	
	public int getCryptoID() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getFieldValue(8);
	}	
	
	/**
	 * Decodes with the platform default charset and falls back to "**", the value setName stores.
	 */
	public String getServerID()
	{
		if(fieldLengths[9] == 2)
			return new String(fieldValues[9]);
		else
			return "**";
	}	
	
	/**
	 * Returns the internal buffer, which can be longer than FL when reused. Use getNumberOfFroms
	 * or getFrom(int) for exact entries.
	 */
	public byte[] getFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		checkFieldState(11);
		return fieldValues[11];
	}
	
	
	public String getStgFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{	
		// Converts the whole buffer returned by getFrom with CXSRandom.bytes2String.
		return CXSRandom.bytes2String(getFrom());
	}	

	
	/**
	 * Returns a copy of 16-byte slot from. For example, a From length of 48 allows slots 0 to 2.
	 */
	public byte[] getFrom(int from) throws HasNotSetException, EndOfStreamException, LengthMismatchException
	{
		checkFieldState(11);		
		
		if(fieldLengths[11] >= (from + 1)*16)
		{				
			byte[] b = new byte[16];
			System.arraycopy(fieldValues[11], 16*from, b, 0, b.length);
			return b;
		}
		throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
	}
		

	public String getStgFrom(int from) throws HasNotSetException, EndOfStreamException, LengthMismatchException
	{
		// Same slot check and copy as getFrom(int), with the result converted by
		// CXSRandom.bytes2String.
		checkFieldState(11);		
		
		if(fieldLengths[11] >= (from + 1)*16)
			{				
				byte[] b = new byte[16];
				System.arraycopy(fieldValues[11], 16*from, b, 0, b.length);
				return CXSRandom.bytes2String(b);
			}
			throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
	}
	
	/**
	 * Requires the From length to equal FL and be a multiple of 16. For example, 48 bytes give 3
	 * entries.
	 */
	public int getNumberOfFroms() throws HasNotSetException, EndOfStreamException, LengthMismatchException
	{
		checkFieldState(11);
		if(fieldLengths[11] != CXSUtil.byte2int(fieldValues[3]) || fieldLengths[11]%16 != 0)
			throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
		return(fieldLengths[11]/16);
	}
	
	
	public byte[] getTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		// Returns the internal 8-byte array, so changes by the caller alter the packet.
		checkFieldState(10);
		
		if(fieldLengths[10] == 8)
			return fieldValues[10];
		else
			throw new LengthMismatchException("CxnetParser: Error - To field is not read completely....");		
	}
	
	public String getStgTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		// Zero maps back to the all-zero string, mirroring setTo(String).
		long tmpNo = CXSUtil.byte2long(getTo());
		if(tmpNo == 0L)
			return "00000000000000000000000000000000";
		else
			return Long.toString(tmpNo);
	}
	
	public long getLngTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return CXSUtil.byte2long(getTo());		
	}
	
	/**
	 * Computed from HL and the actual From length rather than FL. A result of 0 or less is
	 * reported as 0 without checking field 12.
	 */
	public int getOl() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		int ol = CXSUtil.byte2int(fieldValues[2]) - fieldLengths[11] - 27;
		if(ol > 0)
		{
			checkFieldState(12);
				
			if(fieldLengths[12] != ol) throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");
		}
		else
		{
			ol = 0;
		}
		
		return ol;
	}

	/**
	 * Returns null when there are no options. With CryptoID 1, it decrypts ol bytes into a new
	 * array. Otherwise it returns the internal buffer, which may be longer than ol, so readers
	 * bound it by fieldLengths[12].
	 */
	public byte[] getOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		int ol = getOl();
	
		if(ol > 0)
		{
			byte[] op;
			int cryptoID = 0;
			try
			{
				cryptoID = getCryptoID();
			}
			catch(Exception e)
			{
				throw(new EndOfStreamException(e.getMessage()));	
			}

			if(cryptoID == 1)
			{
				op = new IdeaSolar().decryptSolar(fieldValues[12], 0, ol);
			}
			else
			{
				op = fieldValues[12];
			}
			return op;
		}else{
			return null;
		}
	}	
	
	// returns the raw options buffer without decryption
	public byte[] getOrgOptions() throws Exception
	{
		// Applies the same checks as getOl but returns null when there are no options and never
		// decrypts.
		int ol = CXSUtil.byte2int(fieldValues[2]) - fieldLengths[11] - 27;
		if(ol > 0)
		{
			checkFieldState(12);
			
			if(fieldLengths[12] != ol) throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");
		}
		else
		{
			return null;
		}
		return fieldValues[12];
	}	
	
	public int getIntOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getOptions();
		// A packet without options reads as 0.
		if(b == null) return 0;
		return CXSUtil.byte2int(b);
	}
	
	public long getLngOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getOptions();
		// A packet without options reads as 0L.
		if(b == null) return 0L;
		return CXSUtil.byte2long(b);
	}

	public String getStgOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		String s = null;
		byte[] b = getOptions();
		if(b == null) return null;
		try
		{
        	// Decodes the first fieldLengths[12] bytes as UTF-8. If that fails, the whole array is
        	// decoded with the default charset.
        	s = new String(b, 0, fieldLengths[12], "UTF-8");
        }
        catch(Exception e) {
	        s = new String(b);
	    }
		return s;
	}	
	
	public String getServerIDFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		// Looks up one key in the parsed Options properties. getPropOptions returns null when
		// there are no options, so this call then throws NullPointerException; the same holds for
		// the lookups below.
		return getPropOptions().getProperty("CX_SERVERID");
	}
	
	public String getIPFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getPropOptions().getProperty("CX_IP");
	}
	
	public String getUserFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getPropOptions().getProperty("CX_UNAME");
	}
	
	public String getSubjectFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getPropOptions().getProperty("CX_MSUBJECT");
	}
	
	public String getPassFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		return getPropOptions().getProperty("CX_PASSWD");
	}
	
	/**
	 * Parses the first fieldLengths[12] option bytes with Properties.load, which reads ISO 8859-1.
	 * Returns null when there are no options, and any parse error becomes InvalidContentException.
	 */
	public Properties getPropOptions() throws EndOfStreamException, InvalidContentException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getOptions();
		if(b == null) return null;
		
		try
		{
			Properties opt = new Properties();
			ByteArrayInputStream bai = new ByteArrayInputStream(b, 0, fieldLengths[12]);
			opt.load(bai);	
			return opt;
		}
		catch(Exception e)
		{
			throw new InvalidContentException("CxnetParser: Error - Option transform failure while getting a Properties object....");
		}
	}
	
	/**
	 * DL is decoded directly from field 5. A DL of 0 or less gives null. With CryptoID 1, dl bytes
	 * from dataOffset are decrypted into a new array. Otherwise the stored array is returned as
	 * is, so after setData(data, offset, len) it is the caller's whole array and getOffsetOfData
	 * gives the start.
	 */
	public byte[] getData() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		int dl = CXSUtil.byte2int(fieldValues[5]);
		if(dl > 0)
		{
			checkFieldState(13);
				
			if(fieldLengths[13] != dl) throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
			
			byte[] dt;
			int cryptoID = 0;
			try
			{
				cryptoID = getCryptoID();
			}
			catch(Exception e)
			{
				throw(new EndOfStreamException(e.getMessage()));	
			}
	
			if(cryptoID == 1)
			{				
				dt = new IdeaSolar().decryptSolar(fieldValues[13], dataOffset, dl);
			}
			else
			{
				dt = fieldValues[13];
			}
			return dt;
		}
		else if(dl == 0)
		{	
			return null;
		}
		else
		{
			return null;
		}
	}
	
	// returns the raw data buffer without decryption
	public byte[] getOrgData()
	{
		// No state checks: this is null until Data has been read or set, and after setData(data,
		// offset, len) it is the caller's array.
		return fieldValues[13];
	}	
	
	public int getOffsetOfData() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		// Returns -1 when DL is negative. Otherwise Data must be fully present, and the returned
		// offset is where its bytes start in getData's or getOrgData's array.
		int ol = CXSUtil.byte2int(fieldValues[5]);
		if(ol >= 0)
		{
			checkFieldState(13);
				
			if(fieldLengths[13] != ol) throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
		}
		else
		{
			return -1;
		}
		
		return dataOffset;
	}

	public int getIntData() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getData();
		if(b == null) return 0;
		// Decodes the bytes returned by getData, or gives 0 when there is no data.
		return CXSUtil.byte2int(b);
	}
	
	public long getLngData() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getData();
		if(b == null) return 0L;
		// Decodes the bytes returned by getData, or gives 0L when there is no data.
		return CXSUtil.byte2long(b);
	}
		
	public String getStgData() throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		String s = null;
		byte[] b = getData();
		if(b == null) return null;
		try
		{
        	// Decodes fieldLengths[13] bytes starting at dataOffset as UTF-8. If that fails, the
        	// whole array is decoded with the default charset.
        	s = new String(b, dataOffset, fieldLengths[13], "UTF-8");
        }
        catch(Exception e) {
	        s = new String(b);
	    }
		return s;
	}
	
	public Properties getPropData() throws EndOfStreamException, InvalidContentException, HasNotSetException, LengthMismatchException
	{
		byte[] b = getData();
		if(b == null) return null;
		try
		{
			Properties opt = new Properties();
			// Parses fieldLengths[13] bytes starting at dataOffset; any failure becomes
			// InvalidContentException.
			ByteArrayInputStream bai = new ByteArrayInputStream(b, dataOffset, fieldLengths[13]);
			opt.load(bai);	
			return opt;
		}
		catch(Exception e)
		{
			throw new InvalidContentException("CxnetParser: Error - Data transform failure while getting a Properties object....");
		}
	}
	
	/**
	 * Concatenates all fields into one array after validation. For example, a 16-byte From, no
	 * options and 10 data bytes give 27 + 16 + 0 + 10 = 53 bytes.
	 */
	public byte[] getAllValue() throws HasNotSetException, Exception
	{
		if(!validateLengths())
		{
			throw new HasNotSetException("CxnetParser: Error - some of the fields are not read or set successfully....");
		}

		int totalLength = 0;
		
		for(int i=0;i<fieldSizes.length;i++)
		{
			totalLength += fieldLengths[i];
		}
		
		// The total is bounded by the largest Data plus the largest header-and-From-and-Options
		// size.
		if(totalLength >= maxDataLength + 32767) throw new Exception("CxnetParser: Error - all fields length is invalid....");		
		byte[] rt = new byte[totalLength];
		int cp = 0;
		
		for(int i=0;i<fieldSizes.length;i++)
		{
			// Only the Data field is copied from dataOffset; every other field starts at 0 in its
			// buffer.
			if(fieldLengths[i] > 0) { 	System.arraycopy(fieldValues[i], i == 13 ? dataOffset : 0, rt, cp, fieldLengths[i]); }
			cp += fieldLengths[i];
		}	 
		return rt;
	}

	/**
	 * Debug output of the per-field counts, where -100 shows a field that is not set.
	 */
	public void printAllLength()
	{
		LogUtils.println("\n++++++++field length+++++++++");
		LogUtils.println("Name:      " + fieldLengths[0]);
		LogUtils.println("Version:   " + fieldLengths[1]);
		LogUtils.println("Hl:        " + fieldLengths[2]);
		LogUtils.println("Fl:        " + fieldLengths[3]);
		LogUtils.println("Dir:       " + fieldLengths[4]);
		LogUtils.println("Dl:        " + fieldLengths[5]);
		LogUtils.println("ServiceID: " + fieldLengths[6]);
		LogUtils.println("ActionID:  " + fieldLengths[7]);
		LogUtils.println("CryptoID:  " + fieldLengths[8]);
		LogUtils.println("ServerID:  " + fieldLengths[9]);
		LogUtils.println("To:        " + fieldLengths[10]);
		LogUtils.println("Froms:      " + fieldLengths[11]);
		LogUtils.println("Options:   " + fieldLengths[12]);
		LogUtils.println("Data:      " + fieldLengths[13]);
	}
	
	/**
	 * Debug output of decoded values; failures in the From and Options parts are printed instead
	 * of thrown.
	 */
	public void printAllValue()
	{
		LogUtils.println("\n++++++++field value++++++++++");
		LogUtils.println("Name:      " + CXSUtil.byte2int(fieldValues[0]));
		LogUtils.println("Version:   " + CXSUtil.byte2int(fieldValues[1]));
		LogUtils.println("Hl:        " + CXSUtil.byte2int(fieldValues[2]));
		LogUtils.println("Fl:        " + CXSUtil.byte2int(fieldValues[3]));
		LogUtils.println("Dir:        " + CXSUtil.byte2int(fieldValues[4]));
		LogUtils.println("Dl:        " + CXSUtil.byte2int(fieldValues[5]));
		LogUtils.println("ServiceID: " + CXSUtil.byte2int(fieldValues[6]));
		LogUtils.println("ActionID:  " + CXSUtil.byte2int(fieldValues[7]));
		LogUtils.println("CryptoID:  " + CXSUtil.byte2int(fieldValues[8]));
		LogUtils.println("ServerID:  " + new String(fieldValues[9]));
		LogUtils.println("To:        " + CXSUtil.byte2long(fieldValues[10]));
		LogUtils.println("Froms:      ");
		try
		{
			int numberOfFroms = getNumberOfFroms();
			for(int i=0;i<numberOfFroms;i++)
			{
				LogUtils.println("," + getStgFrom(i));
			}
		}
		catch(Exception e)
		{
			LogUtils.println(e.toString());
		}
		try
		{
			if(fieldLengths[12] > 0) 
				LogUtils.println("Options:  " + getStgOptions());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object clone()
	{
		try
		{
			// super.clone shares every array, so the copies below separate them. fieldValues[13],
			// udpBuffer and udpPacket stay shared with the original.
			CxnetParser cp = (CxnetParser)super.clone();
			cp.fieldValues = this.fieldValues.clone();
			// Header fields and From are copied element by element, so changes to the copy do not
			// reach the original.
			for(int i=0;i<12;i++) cp.fieldValues[i] = this.fieldValues[i].clone();
			// Options are copied only when set; otherwise the slot still refers to the original's
			// buffer.
			if(fieldLengths[12] > 0 && fieldValues[12] != null) cp.fieldValues[12] = this.fieldValues[12].clone();
			cp.fieldLengths = fieldLengths.clone();
			cp.fieldSizes = fieldSizes.clone();
			return cp;
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}	
	}

	
	// private functions	
	private void storeField(int fieldIndex, int value)
	{
		CXSUtil.int2byte(fieldValues[fieldIndex], value);
		fieldLengths[fieldIndex] = fieldSizes[fieldIndex];		
	}

	/**
	 * Turns the two marker lengths into exceptions: -1 becomes EndOfStreamException and -100
	 * becomes HasNotSetException. Any other length passes, leaving size checks to the caller.
	 */
	private void checkFieldState(int fieldIndex) throws EndOfStreamException, HasNotSetException
	{
		if(fieldLengths[fieldIndex] == -1) 
		{
			throw new EndOfStreamException("CxnetParser: Error - end of stream while reading [" + fieldIndex + "] field");			
		}
		else if(fieldLengths[fieldIndex] == -100)
		{
			throw new HasNotSetException("CxnetParser: Error - [" + fieldIndex + "] field has not been set yet....");					
		}
	}

	/**
	 * Decodes a fixed-size field only when its length equals its size. Otherwise it throws
	 * end-of-stream for -1, not-set for -100, and a length mismatch for any other partial count.
	 */
	private int getFieldValue(int fieldIndex) throws EndOfStreamException, HasNotSetException, LengthMismatchException
	{
		if(fieldLengths[fieldIndex] == fieldSizes[fieldIndex])
			return CXSUtil.byte2int(fieldValues[fieldIndex]);
		else if(fieldLengths[fieldIndex] == -1) 
		{
			throw new EndOfStreamException("CxnetParser: Error - end of stream while reading [" + fieldIndex + "] field");			
		}
		else if(fieldLengths[fieldIndex] == -100) 
		{
			throw new HasNotSetException("CxnetParser: Error - [" + fieldIndex + "] field has not been set yet....");					
		}
		else
			throw new LengthMismatchException("CxnetParser: Error - [" + fieldIndex + "] field is not read completely....");		
	}
}
