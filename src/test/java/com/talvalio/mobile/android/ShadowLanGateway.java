package com.talvalio.mobile.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.talvalio.mobile.android.util.NetworkServiceDiscoveryUtility;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LAN's part of service discovery: one gateway, reported as a "_workstation._tcp." service
 * named "talvalio-gw\\032&lt;MAC&gt;" and resolved to this machine, where the stand-in gateway listens.
 * As on a device, a listener that is not discovering can't be stopped, and one that is resolving
 * can't resolve again.
 */
@Implements(NsdManager.class)
public class ShadowLanGateway {

	public static String mac = standin.StandIn.LAN_GATEWAY_MAC;
	/** A second gateway on the LAN, or null. */
	public static String secondMac;
	/** Discovery fails to start. */
	public static boolean startFails;
	/** The first gateway answers its resolve only after a second. */
	public static boolean slowResolve;

	private final Set<Object> busy = ConcurrentHashMap.newKeySet();

	@Implementation
	protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
		if (startFails) {
			listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR);
			return;
		}
		busy.add(listener);
		listener.onDiscoveryStarted(serviceType);
		for (String m : new String[] {mac, secondMac}) {
			if (m != null) {
				NsdServiceInfo info = new NsdServiceInfo();
				info.setServiceType(serviceType);
				info.setServiceName("talvalio-gw\\\\032" + m);
				listener.onServiceFound(info);
			}
		}
	}

	@Implementation
	protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
		if (!busy.add(listener)) {
			throw new IllegalArgumentException("listener already in use");
		}
		info.setHost(InetAddress.getLoopbackAddress());
		if (slowResolve && info.getServiceName().endsWith(mac)) {
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				busy.remove(listener);
				listener.onServiceResolved(info);
			}).start();
			return;
		}
		busy.remove(listener);
		listener.onServiceResolved(info);
	}

	@Implementation
	protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
		if (!busy.remove(listener)) {
			throw new IllegalArgumentException("listener not registered");
		}
		listener.onDiscoveryStopped(NetworkServiceDiscoveryUtility.SERVICE_TYPE);
	}
}
