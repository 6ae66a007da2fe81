package com.ellaria.installation.util;

import com.ellaria.installation.executor.BaseCommand;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides static methods that help with TCP/IP networks.
 */
public final class InetUtilities
{
    /*
     * Prevent instantiation of this class. This class is
     * accessed with its static methods only.
     */
    private InetUtilities()
    {
    }


    /**
     * Get the name of the host.
     * @return the name of the host where this JVM is running.
     */
    public static String getHostname()
    {
        // Stays null when the local host name cannot be resolved.
        String host = null;

        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
			InstallationLog.debug( e );
        }
        return host;
    }

    /**
     * Get the list of IP addresses for this host.
     * The implementation uses <CODE>InetAddress</CODE>.
     * @return An array of addresses, each one as a String.
     */
    public static String[] getIpAddresses()
    {
        String hostname = null;
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
            // Returns every address registered for the host name, deduplicated and in no fixed
            // order.
            return toStringArray(InetAddress.getAllByName(hostname));
        }
        catch(Exception e) {
            InstallationLog.warning("Failed to get list of IP addresses for this named host");
        }

        try
        {
            InetAddress thisHost = InetAddress.getLocalHost();
            String[] local = {thisHost.getHostAddress()};
            return local;
        }
        catch(Exception e) {
            InstallationLog.warning("Failed to get a single IP address for this host");
        }

        // Reached only when neither lookup succeeded.
        return null;
     }



     public static String[] getIpAddressesWithInterfaceFallback()
     {
         SwLogger.fine("entry");
         try
         {
            String[] retVal = toStringArray(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
            SwLogger.fine("return");
            return retVal;
         }
         catch(Exception e)
         {
            // When name resolution fails, addresses are read from the interface listing instead.
            // That listing may be empty, but it is never null.
            InetAddress hostAddresses[] = InetUtilities.getInetAddresses();
            if(hostAddresses == null)
            {
                try
                {
                    // Fall back to the single address of the local host.
                    InetAddress thisHost = InetAddress.getLocalHost();
                    String[] retVal = {thisHost.getHostAddress()};
                    SwLogger.fine("return");
                    return retVal;
                }
                catch(Exception ex)
                {
                    InstallationLog.warning("Failed to get a single IP address for this host");
                    InstallationLog.debug(ex);
                    SwLogger.fine("return failure");
                    return null;
                }
            }
            else
            {
                String[] retVal = toStringArray(hostAddresses);
                SwLogger.fine("return");
                return retVal;
            }
         }
     }

     /**
      * Parses ipconfig or ifconfig output into addresses, skipping loopback. Returns an empty
      * array when nothing is found or the command gives no output.
      */
     private static InetAddress[] getInetAddresses()
     {
         ArrayList<InetAddress> array = new ArrayList<InetAddress>();
         BufferedReader reader = null;
         try
         {
             class InetAddressCommand extends BaseCommand
             {
                 public List<String> getCommand()
                 {
                     List<String> cmd = new ArrayList<String>();

                     if ( System.getProperty("os.name").startsWith("Windows") )
                     {
                         // On Windows systems use ipconfig to get the IP addresses.
                         cmd.add( "ipconfig.exe" );
                     }
                     else
                     {
                         cmd.add( "/bin/ksh" );
                         cmd.add( "-p" );
                         // Unsetting LANG keeps ifconfig output in the default locale, which this
                         // parser relies on because it searches for the literal "inet ".
                         cmd.add( "unset LANG;/sbin/ifconfig -a" );
                     }

                     return cmd;
                 }
             }

             Executor exec = new Executor( new InetAddressCommand( ) );

             if ( exec.execute() )
             {
                 if ( exec.getExitCode( ) != 0 )
                 {
                     InstallationLog.error( exec.getErrorMessage( ) );
                 }
             }
             else
             {
                 InstallationLog.error( exec.getErrorMessage() );
             }

             // The output is parsed even when the command failed or exited non-zero. Those cases
             // are only logged.
             String out = exec.getOutput( );

             if ( out != null && out.length( ) > 1 )
             {
                 reader = new BufferedReader( new StringReader( exec.getOutput( ) ) );

                 String line = reader.readLine();
                 while( line != null )
                 {
                     String ip = null;
                     line = line.trim();

                     // Read the output of the ifconfig command to find the IP
                     // addresses associated with this host. We are looking for lines
                     // for all ethernet interfaces containing a string similar to
                     // this:
                     //
                     //  inet 203.0.113.1 netmask ffffff00 broadcast 203.0.113.255
                     //
                     // There are several ways of reading the output. The approach
                     // taken here is to look for an instance of "inet " in the
                     // ifconfig output lines and then pull out the interface IP
                     // address that follows.
                      if ( System.getProperty("os.name").startsWith("Windows"))
                      {
                          // Any Windows line containing "IP" is used, and the text after its first
                          // ':' is taken as the address. Text that does not resolve is logged and
                          // skipped.
                          if( line.indexOf("IP") >= 0)
                          {
                                  int index = line.indexOf(':');
                                  if (index >= 0)
                                  {
                                          // For Windows the IP address is the field
                                          // after the first ':' where the entry is of form ..."IP Address. . . . : a.b.c.d"
									 try
									 {
                                             ip = line.substring(index+1).trim();
                                             // Don't bother to add the localhost addresses
                                             if (!ip.equals("127.0.0.1") && !ip.equals("0.0.0.0"))
                                             {
                                             		array.add(InetAddress.getByName(ip));
                                             	}
                                     	}
										catch(UnknownHostException uhe)
										{
											InstallationLog.debug( uhe );
										}
                                  }
                          }
                      }
                      else
                      {
                          int index = line.indexOf("inet ");
                          if ( index >= 0 )
                          {
                                 line = line.substring( index + 5 );
                                 int index2 = line.indexOf(' ');
								 try
								 {
                                    ip = line.substring( 0, index2 ).trim();
                                                                // Don't bother to add the localhost address
									if (!ip.equals("127.0.0.1"))
									{
                                        // getByName on a literal address only parses it, with no
                                        // name lookup.
                                        array.add(InetAddress.getByName(ip));
									}
								 }
								catch(UnknownHostException uhe)
								{
									InstallationLog.debug( uhe );
								}
                          }
                      }

                     line = reader.readLine();
                 }

             }
         }
         catch(IOException e)
         {
             InstallationLog.debug(e);
         }
         finally
         {
             try
             {
                 // reader is still null when there was no output. The resulting exception is
                 // ignored here.
                 reader.close();
             }
             catch (Exception e)
             {
             }
         }
         
         return (InetAddress[])array.toArray(new InetAddress[0]);
     }
     
     /**
      * Convert an array of <CODE>InetAddress</CODE> objects to an array
      * of string objects. The conversion results in the elimination of
      * duplicates.
      * 
      * @param addresses The array of <CODE>InetAddress</CODE> objects to be
      *                  converted.
      * @return An array of strings representing the IP addresses of this host.
      */
     private static String[] toStringArray(InetAddress[] addresses)
     {
     	int n = addresses.length;
     	HashSet<String> set = new HashSet<String>(n);
    	for (int i = 0; i < n; ++i)
    	{
    		set.add(addresses[i].getHostAddress());
    	}
    	// A HashSet drops duplicates, so the order of the result does not follow the input.
    	return set.toArray(new String[set.size()]);
     }

	/**
	* Look for a service in a services file.
	* @param path full path of the services file to examine
	* @param serviceName name of the service
	* @param portNumber port number associated with service
	* @return true if a port is mapped to a name other than the supplied name;
	* true if a name is mapped to a port other than the supplied port number;
	* false if neither of the above are true.
	*/
	public static boolean searchServicesFile(String path, String serviceName, String portNumber)
	{
		// Captures a service name that does not start with '#' or a space, then its numeric port.
		// For example, "http 80/tcp www" gives "http" and "80", and comment lines never match.
		Pattern p = Pattern.compile("\\s*([^# ]\\S*)\\s+([0-9]+).*");
		String s;
		boolean found = false;

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			while ((s = in.readLine()) != null)
			{
				Matcher m = p.matcher(s);
				if (m.matches() && (m.groupCount() == 2))
				{
					// A line with the same name and the same port is not a conflict. Scanning
					// stops at the first conflict.
					if (m.group(2).equals(portNumber))
					{
						if (!m.group(1).equals(serviceName))
						{
							InstallationLog.warning(new StringBuffer("Port ").append(portNumber).append(" is already reserved for another service in '").append(path).append("'").toString());
							found = true;
							break;
						}
					}
					else
					{
						if (m.group(1).equals(serviceName))
						{
							InstallationLog.warning(new StringBuffer("Service ").append(serviceName).append(" is already mapped to another port in '").append(path).append("'").toString());
							found = true;
							break;
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			try
			{
				// in is null when opening failed. The exception this causes is logged and ignored.
				in.close();
			}
			catch (Exception e)
			{
				SwLogger.fine("Exception caught and ignored while closing the services file", e);
			}
		}
		return found;
	}

}
