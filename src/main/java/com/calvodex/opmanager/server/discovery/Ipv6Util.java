/*
 * Parses, masks and formats IPv6 addresses behind Ipv6UtilIfc. Most address methods resolve their
 * string through validateIpv6Address, which rejects anything that is not an Inet6Address. The 16
 * raw bytes are then masked octet by octet and turned back into text by getIpv6AddressAsString.
 * That method always prints eight colon-separated groups with no "::" compression. inIPV6Net
 * combines these steps to test network membership.
 */
package com.calvodex.opmanager.server.discovery;

import com.adventnet.nms.util.AccessDeniedException;
import com.adventnet.nms.util.InvalidDataException;
import com.adventnet.nms.util.Ipv6UtilIfc;
import com.adventnet.nms.util.NmsLogMgr;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Ipv6Util implements Ipv6UtilIfc{
	@Override
	public boolean isIpv6Address(String address){
		try{
			InetAddress inetAddr = InetAddress.getByName(address);
			return (inetAddr instanceof Inet6Address);
		}
		catch(Exception exp){
			return false;
		}		
	}

	@Override
	public String getIpv6Address(String ipv6Address) throws InvalidDataException{		
		try{
			InetAddress inetAddr = InetAddress.getByName(ipv6Address);
			// This exception is caught below and rethrown with its own toString as the message.
			if(!(inetAddr instanceof Inet6Address)){
				throw new InvalidDataException("The given address is not a valid ipv6 address.");
			}
			return inetAddr.getHostAddress();
		}
		catch(Exception ex){
			throw new InvalidDataException(ex.toString());
		}		
	}
	
	/**
	 * An input that resolves to IPv4 throws with an empty message. A failed lookup, or a null
	 * input failing at trim, throws with the exception text.
	 */
	private InetAddress validateIpv6Address(String address) throws InvalidDataException{
		String message = "";
		try{
			InetAddress inetAddr = InetAddress.getByName(address.trim());
			if(inetAddr instanceof Inet6Address){
				return inetAddr;
			}
		}
		catch(Exception e){
			NmsLogMgr.POLLUSER.log(" Exception when validate the Ipv6Address "+e.toString(), 3);
			message = e.toString();
		}
		throw new InvalidDataException(message);
	}
	
	public int[] getIpv6AddrArray(String ipv6Addr) throws InvalidDataException{
		int[] ipv6addr = new int[16];
		InetAddress inetAddr = validateIpv6Address(ipv6Addr);
		byte[] address = inetAddr.getAddress();
		for(int i=0; i< address.length; i++){		
			// Bytes are sign-extended, so octet 0xfe is stored as -2, not 254.
			ipv6addr[i] = (int)address[i];
		}
		return ipv6addr;
	}
	
	/**
	 * Keeps the first addressPrefixLength bits. For example, with prefix 52, six bytes are copied,
	 * remainingBits is 4 and byte 6 is ANDed with 0xF0. With prefix 128 all 16 bytes are copied. A
	 * prefix above 128 makes arraycopy throw, which is rethrown as InvalidDataException.
	 */
	public byte[] getNetworkAddress(String ipAddress, int addressPrefixLength) throws InvalidDataException{
		byte[] subNetAddress = new byte[16];
		try{
			byte[] address = validateIpv6Address(ipAddress).getAddress();
			int numberOfBytes = addressPrefixLength / 8;
			int remainingBits = addressPrefixLength - (numberOfBytes *  8);
			System.arraycopy(address, 0, subNetAddress, 0, numberOfBytes);
			if(remainingBits > 0) {
				int nextByteVal = (address[numberOfBytes]) & (0xFF<<(8-remainingBits));
				subNetAddress[numberOfBytes] = (byte)nextByteVal;
			}			
		}
		catch(Exception ex){
			throw new InvalidDataException(ex.toString());
		}
		return subNetAddress;
	}
	
	public String getDefaultNetMask(String network) throws InvalidDataException{
		// ANDing with 0xFF leaves each octet unchanged, so this returns the address itself in
		// eight-group form.
		byte[] address = validateIpv6Address(network).getAddress();
		byte[] netmask = new byte[16];
		for(int i=0; i<16; i++){
			netmask[i] = (byte)(address[i] & (0xFF));
		}
		return getIpv6AddressAsString(netmask);
	}
	
	/**
	 * For example, with prefix 20, bytes 0 and 1 become 0xFF and remainingBits 4 gives byte 2 =
	 * 0xF0, printing ffff:f000:0:0:0:0:0:0.
	 */
	public byte[] getNetMask(int addressPrefixLength) throws InvalidDataException{
           if(addressPrefixLength > 128){
			throw new InvalidDataException("The given addressPrefix is invalid length.");
		}
		byte[] netmask = new byte[16];		
		int numberOfBytes = addressPrefixLength / 8;
		for(int i=0; i<numberOfBytes; i++)
			netmask[i] = (byte)0xFF;
		int remainingBits = addressPrefixLength - (numberOfBytes * 8);
		if(remainingBits > 0){
			int nextByteVal = 0xFF << (8 - remainingBits);
			netmask[numberOfBytes] = (byte)nextByteVal;
		}
		return netmask;
	}
	
	/**
	 * A validation failure is only logged, and 0:0:0:0:0:0:0:0 is returned instead.
	 */
	public String getIpv6NetworkAddress(String ipv6Address, String netmask) throws InvalidDataException{       
		byte[] networkAddr = new byte[16];		
		try{
			byte[] address = validateIpv6Address(ipv6Address).getAddress();
			byte[] netmaskAddress = validateIpv6Address(netmask).getAddress();
			for(int i=0; i<16; i++){
				networkAddr[i] = (byte)(address[i] & netmaskAddress[i]);
			}
		}
		catch(Exception e){
			NmsLogMgr.POLLUSER.log(" Exception when validate the IPv6 NetworkAddress "+e.toString(), 3);
		}
		return getIpv6AddressAsString(networkAddr);
	}
	
	/**
	 * Derives the mask from networkAddress alone. For 2001:db8::, the scan stops at group (3,2)
	 * because byte 3 is 0xb8, so the position becomes 4 and bytes 0 to 3 become 0xFF. The lowest
	 * set bit of 0xb8 is bit 3, so byte 3 becomes 0xF8, giving ffff:fff8:0:0:0:0:0:0. An all-zero
	 * or invalid address yields an all-zero mask.
	 */
	@Override
	public String getNetMask(String ipv6Address, String networkAddress) throws InvalidDataException{
		byte[] netmask = new byte[16];
		try{
			byte[] networkAddr = validateIpv6Address(networkAddress).getAddress();
			int firstZeroOctetPosition = 0; //Index just past the last non-zero octet of the network address.
			// Steps down two octets at a time from index 15, testing each 16-bit group (i, i-1).
			for(int i=netmask.length-1; i>0; ){
				if((networkAddr[i]&0xFF) > 0 || (networkAddr[i-1]&0xFF) > 0){
					firstZeroOctetPosition = i;
					break;
				}
				i = i - 2;
			}
			// The position lands on the group's odd octet, and it joins the mask only if it is
			// non-zero.
			if((networkAddr[firstZeroOctetPosition]&0xff) > 0){
				++firstZeroOctetPosition;
			}
			for(int cnt =0; cnt<firstZeroOctetPosition; cnt++){
				netmask[cnt] = (byte)0xFF;
			}
			// The last non-zero octet keeps the bits down to its lowest set bit.
			for(int i = 0; i < 8 && firstZeroOctetPosition > 0; ++i){
				if(((networkAddr[firstZeroOctetPosition-1]>>i)&0x1) == 1){
					netmask[firstZeroOctetPosition-1] = (byte) (0xFF << i);
					break;
				}
			}
		}
		catch(Exception exp){
			NmsLogMgr.POLLUSER.log(" Error while calculating netmask. "+exp.toString(), 3);
		}
		return getIpv6AddressAsString(netmask);
	}
	
	/**
	 * Compares by exact text. network is first re-rendered by getHostAddress so that a form such
	 * as 2001:db8:: matches the expanded output. If that lookup fails, the raw string is compared.
	 */
	public boolean inIPV6Net(String ipaddr, String netmask, String network){
		String net = null;
		try{
			net = getIpv6NetworkAddress(ipaddr, netmask);
		}
		catch(Exception ex){
			return false;
		}
		try {
			network = InetAddress.getByName(network).getHostAddress();
		}
		catch (UnknownHostException e) {
		}
		
		if(net.equals(network)){
			return true;
		}
		return false;
	}
	
    /**
     * Leading zeros are dropped per group: bytes 0x0d,0xb8 give db8, and 0x00,0x05 give 5.
     */
    public String getIpv6AddressAsString(byte[] ipv6addr) throws InvalidDataException{
        if(ipv6addr.length != 16){
            throw new InvalidDataException("The given ipv6address is invalid length.");
        }
        StringBuilder addrBuf = new StringBuilder();
        for(int i=0; i<16; i +=2 ){
        	if(ipv6addr[i] == 0){
                getHexString(addrBuf, ipv6addr[i+1], true);
            }
        	else{
                getHexString(addrBuf, ipv6addr[i], true);
                getHexString(addrBuf, ipv6addr[i+1], false);
            }
            addrBuf.append(":");
        }
        // Turns the trailing colon into a space that trim then removes.
        addrBuf.setCharAt(addrBuf.length() - 1, ' ');
        return addrBuf.toString().trim();
    }    
    
    private static final char[] HEXSTRING = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' 
    };

    /**
     * The & 0xFF keeps a negative byte from producing a negative table index.
     */
    public void getHexString(StringBuilder addrBuf, byte hexval, boolean skipLeadingZero){
        int firstHex = (hexval & 0xFF) >> 4;
        if(firstHex == 0 && skipLeadingZero){
            addrBuf.append(HEXSTRING[(hexval & 0xF)]);
        }
        else {
            addrBuf.append(HEXSTRING[firstHex]);
            addrBuf.append(HEXSTRING[(hexval & 0xF)]);
        }
    }

    /**
     * This and the next three checks return false, rather than throwing, for anything that is not
     * a resolvable IPv6 address.
     */
    public boolean isLinkLocalAddress(String ipaddress){
		try{
			InetAddress inetAddr = validateIpv6Address(ipaddress);
			return inetAddr.isLinkLocalAddress();
		}
		catch(Exception ex){
			return false;
		}
	}
    
    public boolean isAnyLocalAddress(String ipaddress){
		try{
			InetAddress inetAddr = validateIpv6Address(ipaddress);
			return inetAddr.isAnyLocalAddress();
		}
		catch(Exception ex){
			return false;
		}
	}
	
	public boolean isSiteLocalAddress(String ipaddress){
		try{
			InetAddress inetAddr = validateIpv6Address(ipaddress);
			return inetAddr.isSiteLocalAddress();
		}
		catch(Exception ex){
			return false;
		}
	}
	
	public boolean isMulticastAddress(String ipaddress){
		try{
			InetAddress inetAddr = validateIpv6Address(ipaddress);
			return inetAddr.isMulticastAddress();
		}
		catch(Exception ex){
			return false;
		}
	}	
	
	/**
	 * If enumeration fails part way, the names gathered so far are returned.
	 */
	public List getInterfaceNames(){
		List intfNames = new ArrayList();
		try {
			Enumeration nwIntfs = NetworkInterface.getNetworkInterfaces();
			while (nwIntfs.hasMoreElements()) {
				intfNames.add(((NetworkInterface) nwIntfs.nextElement())
						.getName());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return intfNames;
	}
	
	/**
	 * A null map from Ping6 is reported as AccessDeniedException.
	 */
	public Properties nativePing6(String host) throws AccessDeniedException  {
		Ping6 ping = new Ping6();
		Map pingResp = ping.ping(host);
		if(pingResp != null){
			Properties toReturn = new Properties();
			toReturn.putAll(pingResp);
			return toReturn;
		}
		throw new AccessDeniedException(" Access denined.");
	}
}
