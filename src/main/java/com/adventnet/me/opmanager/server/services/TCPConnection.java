package com.adventnet.me.opmanager.server.services;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * TCP implementation of Connection interface.
 */
public class TCPConnection implements Connection {
	
	InputStream is;
	OutputStream os;
	Socket sock;
	
	
	
	/**
	 * Connects to a host and port and opens the socket streams.
	 * Needs to be called before doing any operations.
	 * @param hostName
	 * @param portNo
	 * @param timeout
	 * 		socket read timeout in milliseconds
	 * @exception UnknownHostException
	 * 		unknown host error
	 * @exception IOException
	 * 		any I/O error
	 */
	@Override
	public void openConnection(String hostName, int portNo, int timeout) throws UnknownHostException, SocketException, IOException {
		
		// Connects with no connect timeout; the timeout below only limits reads.
		sock = new Socket(hostName,portNo);
		sock.setSoTimeout(timeout);
		os = sock.getOutputStream();		
		is = sock.getInputStream();
	}

	/**
	 * Returns the buffer after reading the bytes from input stream 
	 * opened by openConnection
	 * @return byte[]
	 * 		read buffer
	 * @exception IOException
	 * 		any I/O error
	 */
	@Override
	public byte[] readBytes() throws IOException {
		
		byte[] tmpBuff = new byte[1024];
		// A single read of at most 1024 bytes, so longer replies come back in several calls. At
		// end of stream read returns -1, and an EOFException is thrown.
		int totBytes = is.read(tmpBuff);
		if (totBytes < 0) throw new EOFException("End of stream reached");
		byte[] buff = new byte[totBytes];
		for(int i=0;i<totBytes;i++){
			buff[i] =tmpBuff[i];
		}
		return buff;	
	}

	/**
	 * Writes the passed buffer into output stream opened by 
	 * openConnection
	 * @param buff
	 * 		byte[]
	 * @exception IOException
	 * 		any I/O error
	 */
	@Override
	public void writeBytes(byte[] buff) throws IOException {
		
		os.write(buff);
	}
	
	/**
	 * Closes the connection
	 * @exception IOException
	 * 		any I/O error
	 */
	@Override
	public void closeConnection() throws IOException {
		// Throws NullPointerException if openConnection was never called or failed before the
		// streams were set.
		is.close();
		os.close();
		sock.close();
		
	}


}
