package de.dalredor.EVAClient.connection;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObject.ConfigurableObjectSetting;
import de.dalredor.EVAClient.connection.ConnectorListener.State;
import de.dalredor.EVAClient.helpers.FooBar;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHConnector extends TerminalConnector
{
	private final ConfigurableObject connectionSettings;
	private final JSch jsch;

	/**
	 * Reassigned on every connect and read by disconnect and setTerminalSize, so those act on the
	 * most recent attempt only.
	 */
	private ChannelShell channel;
	private Session session;
	private final String answerbackParamValue;
	private final String remoteuserParamValue;

	public SSHConnector(Logger logger, ConfigurableObject connectionSettings, final String answerbackParamValue,
			final String remoteuserParamValue)
	{
		super(logger);
		this.connectionSettings = connectionSettings;
		this.answerbackParamValue = answerbackParamValue;
		this.remoteuserParamValue = remoteuserParamValue;

		// JSch output is forwarded only when the logger's level is finer than FINE (FINER, FINEST,
		// ALL). Every JSch message is then logged at the logger's own level, so none is filtered
		// out.
		if (logger.getLevel().intValue() < Level.FINE.intValue())
		{
			JSch.setLogger(new com.jcraft.jsch.Logger()
			{
				public boolean isEnabled(int level)
				{
					return true;
				}

				public void log(int level, String message)
				{
					logger.log(logger.getLevel(), message);
				}
			});
		}

		jsch = new JSch();

		if (connectionSettings != null)
		{
			ConfigurableObjectSetting sshPubkeyAuthentication = connectionSettings.getSetting("SSH-PubkeyAuthentication");
			if (sshPubkeyAuthentication != null)
			{
				// The identity added here is removed again in the finally block of connect, so a
				// second connect on the same instance runs without it.
				if ((Boolean) sshPubkeyAuthentication.getRef().value)
				{
					try
					{
						jsch.addIdentity("", FooBar.fooBar1(), null, FooBar.fooBar2());
					}
					catch (JSchException e)
					{
						logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
					}
				}
			}
		}
	}

	@Override
	protected HashMap<String, String> parseConnectString(String connect) throws ConnectionException
	{
		final HashMap<String, String> connectionParameters = new HashMap<String, String>();
		if (connect.startsWith("ssh://"))
		{
			connect = connect.substring(6);

			if (connect.split("@").length < 2)
			{
				throw new ConnectionException("Mindestangabe ist ssh://user@host!");
			}

			if (connect.split("@")[0].contains(":"))
			{
				String user = connect.split("@")[0].split(":")[0];
				if (!user.isEmpty())
				{
					connectionParameters.put("user", user);
				}
				if (connect.split("@")[0].split(":").length >= 2)
				{
					String password = connect.split("@")[0].split(":")[1];
					if (!password.isEmpty())
					{
						connectionParameters.put("password", password);
					}
				}
			}
			else
			{
				String user = connect.split("@")[0];
				if (!user.isEmpty())
				{
					connectionParameters.put("user", user);
				}
			}

			if (connect.split("@")[1].contains(":"))
			{
				String host = connect.split("@")[1].split(":")[0];
				if (!host.isEmpty())
				{
					connectionParameters.put("host", host);
				}
				if (connect.split("@")[1].split(":").length >= 2)
				{
					String port = connect.split("@")[1].split(":")[1];
					if (!port.isEmpty())
					{
						try
						{
							int portValue = Integer.parseInt(port);
							// Port 0, negative ports and values above 65535 are rejected. A
							// non-numeric port such as "22a" is rejected through the
							// NumberFormatException catch.
							if (portValue <= 0 || portValue > 65535)
							{
								throw new ConnectionException("Feherhafte Portangabe. Gültiger Wertebereiche: 1<=Port<=65535");
							}
							connectionParameters.put("port", port);
						}
						catch (NumberFormatException e)
						{
							throw new ConnectionException("Port muss numerischen Wert enthalten!", e);
						}
					}
				}
			}
			else
			{
				String host = connect.split("@")[1];
				if (!host.isEmpty())
				{
					connectionParameters.put("host", host);
				}
			}

			if (!connectionParameters.containsKey("host"))
			{
				throw new ConnectionException("Ungültiger Hostname angegeben!");
			}

			if (!connectionParameters.containsKey("user"))
			{
				throw new ConnectionException("Ungültiger Username angegeben!");
			}
		}
		else
		{
			throw new ConnectionException("SSH-Verbindungen müssen mit ssh:// beginnen!");
		}
		return connectionParameters;
	}

	@Override
	public void connect(final String connect, final int timeout) throws ConnectionException
	{
		try
		{
			// CONNECTING is set before parsing, so a parse error still reaches the finally block,
			// which reports DISCONNECTED.
			setState(State.CONNECTING);

			final HashMap<String, String> connectionParameters = parseConnectString(connect);

			if (connectionParameters.containsKey("port"))
			{
				try
				{
					session = jsch.getSession(connectionParameters.get("user"), 
							connectionParameters.get("host"), 
							Integer.parseInt(connectionParameters.get("port")));
				}
				catch (NumberFormatException e)
				{
					// The port was already range-checked by parseConnectString, so this fallback
					// to the default port only runs if the stored value cannot be parsed.
					session = jsch.getSession(connectionParameters.get("user"), 
							connectionParameters.get("host"));
				}
			}
			else
			{
				session = jsch.getSession(connectionParameters.get("user"), 
						connectionParameters.get("host"));
			}

			if (connectionParameters.containsKey("password"))
			{
				session.setPassword(connectionParameters.get("password"));
			}
			else
			{
				session.setPassword(connectionParameters.get(""));
			}

			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("cipher.s2c", "aes128-ctr");
			session.setConfig("cipher.c2s", "aes128-ctr");
			session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
			session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
			session.setConfig("compression_level", "6");

			// These append to JSch's current lists rather than replacing them, so the default
			// algorithms stay available and only these extra ones are added.
			session.setConfig("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa");
			session.setConfig("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa");
			session.setConfig("kex", session.getConfig("kex") + ",diffie-hellman-group1-sha1");

			if (connectionSettings != null)
			{
				ConfigurableObjectSetting compressionSetting = connectionSettings.getSetting("SSH-Compression");
				if (compressionSetting != null)
				{
					// A false SSH-Compression setting overrides the zlib lists set above with
					// "none" in both directions.
					if (!((Boolean) compressionSetting.getRef().value))
					{
						session.setConfig("compression.c2s", "none");
						session.setConfig("compression.s2c", "none");
					}
				}

				ConfigurableObjectSetting serverAliveIntervalSetting = connectionSettings
						.getSetting("ServerAliveInterval");
				if (serverAliveIntervalSetting != null)
				{
					if ((Integer) serverAliveIntervalSetting.getRef().value > 0)
					{
						final int interval = (Integer) serverAliveIntervalSetting.getRef().value;

						// The interval is in seconds with a floor of 30. A setting of 10 gives
						// 30000 ms and 45 gives 45000 ms. With a count max of 3, about three
						// missed replies end the session.
						session.setServerAliveInterval(Math.max(interval, 30) * 1000);
						session.setServerAliveCountMax(3);
					}
				}
			}

			// Taken before session.connect, so the logged duration covers the handshake, opening
			// the channel and connecting the shell.
			long before = System.currentTimeMillis();

			session.connect(timeout);
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPtyType("vt420", 80, 25, 640, 480);
			
			String answerbackString = null;
			if (connectionSettings != null)
			{
				ConfigurableObjectSetting answerbackSetting = connectionSettings.getSetting("Answerback");
				if(answerbackSetting != null)
				{
					ByReference<String> answerbackStringRef = (ByReference<String>) answerbackSetting.getRef();
					if(answerbackStringRef != null)
					{
						answerbackString = answerbackStringRef.value;
					}
				}
				// A non-null answerback parameter from the caller wins over the Answerback
				// setting.
				if(answerbackParamValue != null)
				{
					answerbackString = answerbackParamValue;
				}
				// Entferne Sonderzeichenzeichen, enthalten nach evt. Präzedenzzeichen "^"
				if(answerbackString != null)
				{
					// Each "^" is removed together with the character after it: "AB^Cxy" becomes
					// "ABxy". If "^" is among the last two characters, the string is cut at it:
					// "AB^C" becomes "AB". The loop ends when no "^" is left.
					int dachposition = answerbackString.indexOf("^", 0);
					while(dachposition >= 0)
					{
						dachposition = answerbackString.indexOf("^", 0);
						if(dachposition >= 0)
						{
							if(dachposition > answerbackString.length() - 3)
							{
								answerbackString = answerbackString.substring(0, dachposition);
							}
							else
							{
								answerbackString = answerbackString.substring(0, dachposition) + answerbackString.substring(dachposition + 2);
							}
						}
					}
					// Entferne alle Sonderzeichen aus Answerback, die nicht alphanumerisch sind
					answerbackString = answerbackString.replaceAll("[^A-Za-z0-9.,&:#+_\\-]", "");
				}
			}

			Boolean sendremoteuserinfos = false;
			if (connectionSettings != null)
			{
				ConfigurableObjectSetting remotevariableSetting = connectionSettings
						.getSetting("SSH-RemoteHostUser");
				if (remotevariableSetting != null)
				{
					if ((Boolean) remotevariableSetting.getRef().value)
					{
						sendremoteuserinfos = true;
					}
				}
			}
			// A parameter starting with "0" forces the REMOTEHOSTUSER export off, and one starting
			// with "1" forces it on. Any other value keeps the SSH-RemoteHostUser setting.
			if(remoteuserParamValue != null)
			{
				if(remoteuserParamValue.startsWith("0"))
				{
					sendremoteuserinfos = false;
				}
				if(remoteuserParamValue.startsWith("1"))
				{
					sendremoteuserinfos = true;
				}
			}
			
			if (sendremoteuserinfos)
			{
				String remotehostuser = System.getProperty("user.name");
				
				// Entferne alle Sonderzeichen aus dem Usernamen, die nicht alphanumerisch sind
				remotehostuser = remotehostuser.replaceAll("[^A-Za-z0-9.,&:#+_\\-]", "");
				
				InetAddress localMachine = null;
				try
				{
					localMachine = InetAddress.getLocalHost();
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Fehler beim Ermitteln des Rechnernamens: " + ex.getMessage());
				}

				String localMachineName = "";
				
				if (localMachine != null)
				{
					localMachineName = localMachine.getHostName();
					if (localMachineName == null)
					{
						localMachineName = "";
					}
				}
				// The name is tried in order: the local host name, then COMPUTERNAME, then
				// HOSTNAME. Each empty or missing value falls through to the next one.
				if (localMachineName.length() == 0)
				{
					localMachineName = System.getenv("COMPUTERNAME");
					if (localMachineName == null)
					{
						localMachineName = "";
					}
				}
				if (localMachineName.length() == 0)
				{
					localMachineName = System.getenv("HOSTNAME");
					if (localMachineName == null)
					{
						localMachineName = "";
					}
				}
				
				// Rechner hinter RDP
				String remoteRDPMachineName = System.getenv("CLIENTNAME");
				// A non-empty CLIENTNAME replaces whatever name was found above.
				if (remoteRDPMachineName != null && remoteRDPMachineName.length() > 0)
				{
					localMachineName = remoteRDPMachineName;
				}
				// Entferne alle Sonderzeichen aus dem Rechnernamen, die nicht alphanumerisch sind
				localMachineName = localMachineName.replaceAll("[^A-Za-z0-9.,&:#+_\\-]", "");
				
				// The value becomes user@machine and may get ";;answerback" appended below, e.g.
				// "alice@PC01;;TERM1".
				remotehostuser = remotehostuser + "@" + localMachineName;
				
				// Füge ggfs. $Answerback hinter $(Rechnername${$System.getProperty("user.name")) ein, separiert mit ";;"
				if(answerbackString != null && answerbackString.length() > 0)
				{
					remotehostuser = remotehostuser + ";;" + answerbackString;
				}
				
				// Set before channel.connect, while the channel is not yet open.
				channel.setEnv("REMOTEHOSTUSER", remotehostuser);
			}

			// The streams are fetched from the channel before it is connected, so output the shell
			// sends right after opening has somewhere to go.
			this.inputStream = channel.getInputStream();
			this.outputStream = channel.getOutputStream();
			channel.connect(timeout);

			setState(State.CONNECTED);
			logger.log(Level.INFO, "Der SSH-Verbindungsaufbau dauerte " + (System.currentTimeMillis() - before)
					+ " ms");
		}
		catch (final JSchException e)
		{
			throw new ConnectionException(e.getMessage());
		}
		catch (final IOException e)
		{
			throw new ConnectionException("Fehler beim Bezug des Input-/Output-Streams: " + e.getMessage());
		}
		finally
		{
			// Any path that did not reach CONNECTED, whether an exception or a parse error, ends
			// here. It reports DISCONNECTED and closes whichever of the channel and session were
			// created.
			if (!state.equals(State.CONNECTED))
			{
				// Falls nicht erfolgreich verbunden wurde
				setState(State.DISCONNECTED);
				if (channel != null)
				{
					channel.disconnect();
				}
				if (session != null)
				{
					session.disconnect();
				}
			}
			// This runs after both success and failure, so the identity is used for this connect
			// attempt only.
			if (connectionSettings != null)
			{
				ConfigurableObjectSetting sshPubkeyAuthentication = connectionSettings
						.getSetting("SSH-PubkeyAuthentication");
				if (sshPubkeyAuthentication != null)
				{
					if ((Boolean) sshPubkeyAuthentication.getRef().value)
					{
						try
						{
							jsch.removeAllIdentity();
						}
						catch (JSchException e)
						{
							logger.log(Level.INFO, "", e); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	@Override
	public int negotiate(final byte[] b, final int n)
	{
		// Versuche nicht Telnet-Befehle dem abzufangen, das übernimmt sowieso
		// jsch
		return n;
	}

	@Override
	public void disconnect(boolean connectionLost)
	{
		// The state is set before teardown so listeners can tell a lost connection from a
		// deliberate disconnect.
		if (connectionLost)
		{
			setState(State.CONNECTIONLOST);
		}
		else
		{
			setState(State.DISCONNECTED);
		}

		if (channel != null)
		{
			channel.disconnect();
		}
		if (session != null)
		{
			session.disconnect();
		}
	}

	@Override
	public void setTerminalSize(int col, int row, int wp, int hp)
	{
		// Resizing is ignored unless the state is CONNECTED and the channel is connected. col and
		// row are in character cells, and wp and hp are in pixels, as in the initial 80x25,
		// 640x480 pty.
		if (state.equals(State.CONNECTED))
		{
			if (channel != null && channel.isConnected())
			{
				channel.setPtySize(col, row, wp, hp);
			}
		}
	}

}
