package com.talvalio.mobile.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.talvalio.mobile.android.util.NetworkServiceDiscoveryUtility;

import java.net.InetAddress;

/**
 * The LAN's part of service discovery: one gateway, reported as a "_workstation._tcp." service
 * named "talvalio-gw\\032&lt;MAC&gt;" and resolved to this machine, where the stand-in gateway listens.
 */
@Implements(NsdManager.class)
public class ShadowLanGateway {

	public static String mac = standin.StandIn.LAN_GATEWAY_MAC;

	@Implementation
	protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
		listener.onDiscoveryStarted(serviceType);
		if (mac != null) {
			NsdServiceInfo info = new NsdServiceInfo();
			info.setServiceType(serviceType);
			info.setServiceName("talvalio-gw\\\\032" + mac);
			listener.onServiceFound(info);
		}
	}

	@Implementation
	protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
		info.setHost(InetAddress.getLoopbackAddress());
		listener.onServiceResolved(info);
	}

	@Implementation
	protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
		listener.onDiscoveryStopped(NetworkServiceDiscoveryUtility.SERVICE_TYPE);
	}
}
