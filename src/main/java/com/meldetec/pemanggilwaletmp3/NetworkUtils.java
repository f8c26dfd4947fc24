/*
 * A static check of the device's network interfaces that can be used without a Context.
 */
package com.meldetec.pemanggilwaletmp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when a network interface other than loopback is up. It needs no Context, so it asks
     * the interfaces themselves rather than ConnectivityManager.
     */
    public static boolean isAvailable()
    {
        try
        {
            // getNetworkInterfaces may return null when there are none, hence the null test. A
            // device with only loopback up, or an error while listing, gives false.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch(SocketException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
