/*
 * Sends 80-byte UDP broadcast frames on port 14675 and reads replies, passing each frame through
 * blowfish when encrypt is set. The constructor picks a network interface and IPv4 address and
 * opens the socket. request sends a query frame and set_request sends a frame carrying an IP
 * address, host and group. get_response waits for a matching reply, which get_bufr then returns.
 * The send methods share buf and packet, and the receive method uses bufr and packetr.
 */
package kr.co.lantavio.mbox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class network {

	private boolean PPPoE_Flag = false;
	public NetworkInterface ni;
	public Inet4Address iaddr;
	private blowfish bf = new blowfish();
	private byte[] buf = new byte[80];
	private byte[] bufr = new byte[80];
	public DatagramPacket packet = new DatagramPacket(buf, buf.length);
	public DatagramPacket packetr = new DatagramPacket(bufr, bufr.length);
	public DatagramSocket ds;
	public boolean encrypt;
	private byte[] request;
	private byte[] response;
	
	public network(){
		
		Enumeration enu,enu1;
		
		try {
			enu = NetworkInterface.getNetworkInterfaces();
			while (enu.hasMoreElements()){
				NetworkInterface ni_temp = (NetworkInterface) enu.nextElement();
				// The last up, non-loopback, non-virtual interface that isn't point-to-point
				// becomes ni. A point-to-point one only sets PPPoE_Flag.
				if (ni_temp.isUp() == true && ni_temp.isLoopback() == false && ni_temp.isVirtual() == false){
					if (ni_temp.isPointToPoint()) PPPoE_Flag = true;
					else ni = ni_temp;
				}
			}
		}

		catch (Exception ex){
			System.out.println(ex);
		}
		
		
		try {
			// If no interface qualified, ni is null. The exception is caught and iaddr stays null.
			enu1 = ni.getInetAddresses();
			while (enu1.hasMoreElements()){
				InetAddress iaddr_temp = (InetAddress) enu1.nextElement();
				// The last IPv4 address in the enumeration is kept.
				if (iaddr_temp instanceof Inet6Address == false) {
					iaddr = (Inet4Address)iaddr_temp;
				}
			}
		}

		catch (Exception ex){
			System.out.println(ex);
		}
		
		try {
			// With a point-to-point link present, the socket is bound to iaddr; otherwise it
			// listens on every address.
			if (PPPoE_Flag) ds = new DatagramSocket(14675, iaddr);
			else ds = new DatagramSocket(14675);
			ds.setBroadcast(true);
			packet.setAddress(InetAddress.getByName("255.255.255.255"));
			packet.setPort(14675);
		} 

		catch (Exception ex) {
			System.out.println(ex);
		}		
		
		
	}
	
	
	private static String bytesToHex(byte[] bytes) {
     char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
     char[] hexChars = new char[bytes.length * 2];
     int v;
     for ( int j = 0; j < bytes.length; j++ ) {
         // Masking turns a signed byte into 0..255, e.g. (byte)-1 becomes 0xFF and prints "FF".
         v = bytes[j] & 0xFF;
         hexChars[j * 2] = hexArray[v >>> 4];
         hexChars[j * 2 + 1] = hexArray[v & 0x0F];
     }
     return new String(hexChars);
	 }
	
	
	
	public boolean request(){
		boolean return_value = true;
		// Without a socket (the port was taken) nothing can be sent.
		if (ds == null) return false;
        Arrays.fill(buf,(byte)0);
		buf[0] = 0x1;
		if (encrypt) {
			request = bf.encodeBuffer(buf);
		}
		else request = buf;
		// setData also sets the packet length to the array's length, so the encoded frame's size
		// is what gets sent.
		packet.setData(request);
		try {
			ds.send(packet);
		} 
		catch (IOException ex){
			System.out.println(ex);
			return_value = false;
		}
		return(return_value);
	}
	
	
	public boolean get_response(){
		boolean return_value = true;
		if (ds == null) return false;
        Arrays.fill(bufr,(byte)0);
        try {
        	// Each receive waits up to 333 ms. A timeout is an IOException, so the method returns
        	// false. Because other frames restart the wait, the loop keeps going while traffic
        	// that doesn't match keeps arriving.
        	ds.setSoTimeout(333);
        	// keep receiving until a reply with bytes 0 and 2 set to 1 arrives
        	do {
				ds.receive(packetr);
		        if (encrypt) {
			        response = bf.decodeBuffer(bufr);
		        }
		        else response = bufr;
        	} while ((response[0] != 0x1) || (response[2] != 0x1));
		}
		catch (IOException ex){
			System.out.println(ex);
			return_value = false;
		}
		return(return_value);
	}
	
	
	public boolean set_request(String IP, String Host, String Group){
		boolean return_value = true;
		short temp;
		if (ds == null) return false;
        Arrays.fill(buf,(byte)0);
		buf[0] = 0x1;
		buf[2] = 0x2;
		StringTokenizer tokenizer = new StringTokenizer(IP, ".");
		temp = Short.parseShort(tokenizer.nextToken());
		buf[4] = (byte)(temp & 0xFF);
		temp = Short.parseShort(tokenizer.nextToken());
		buf[5] = (byte)(temp & 0xFF);
		temp = Short.parseShort(tokenizer.nextToken());
		buf[6] = (byte)(temp & 0xFF);
		temp = Short.parseShort(tokenizer.nextToken());
		buf[7] = (byte)(temp & 0xFF);
		byte[] temp_arr = Host.getBytes();
		// Host fills at most its 16 bytes, so it never runs into the Group field. A Group past
		// byte 80 throws.
		for (int i=0;i<Math.min(temp_arr.length, 16);i++)
			buf[8+i] = temp_arr[i];
		temp_arr = Group.getBytes();
		for (int i=0;i<temp_arr.length;i++)
			buf[24+i] = temp_arr[i];
		// The set frame is sent as request sends its query: encrypted when encrypt is set.
		if (encrypt) {
			request = bf.encodeBuffer(buf);
		}
		else request = buf;
		packet.setData(request);
		try {
			ds.send(packet);
		} 
		catch (IOException ex){
			System.out.println(ex);
			return_value = false;
		}
		return(return_value);
	}	
	
	
	/**
	 * Null until a reply is accepted. Unencrypted, this is bufr itself, so the next receive
	 * overwrites it.
	 */
	public byte[] get_bufr(){
		return(response);
	}
	
}
