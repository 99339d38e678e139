package de.dalredor.EVAClient.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMIClientSocketFactory;

/*
 * Extended version of RMIClientSocketFactory, which can use IP-Addresses.
 */
public class IPAdressRMIClientSocketFactory implements RMIClientSocketFactory
{
	private InetAddress inetAddress = null;

	public Socket createSocket(String host, int port) throws IOException
	{
		if (inetAddress == null)
		{
			inetAddress = getInetAddress(host);
		}

		Socket socket = new Socket();
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(inetAddress, port));
		return socket;
	}

	/*
	 * Returns the InetAddress represented by the specified host name. Unlike
	 * getByName, this method does not make a DNS request for IP addresses.
	 * 
	 * @param host
	 * 
	 * @return InetAddress @throws UnknownHostException If no IP address for the host could be found
	 */
	public static InetAddress getInetAddress(String host) throws UnknownHostException
	{
		if (host.matches("[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?"))
		{
			String[] octetsString = host.split("\\.");
			byte[] octets = new byte[4];
			for (int i = 0; i <= 3; i++)
			{
				try
				{
					int intValue = Integer.parseInt(octetsString[i]);
					if (intValue > 255)
					{
						throw new NumberFormatException(host + " ist keine gültige IP-Adresse!");
					}
					octets[i] = (byte) intValue;
				}
				catch (NumberFormatException e)
				{
					return InetAddress.getByName(host);
				}
			}
			return InetAddress.getByAddress(octets);
		}
		else
		{
			return InetAddress.getByName(host);
		}
	}
}
