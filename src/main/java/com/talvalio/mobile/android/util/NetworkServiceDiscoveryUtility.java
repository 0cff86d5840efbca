package com.talvalio.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talvalio.mobile.android.LoginOptionsActivity;
import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.gateway.activity.LoginToGatewayActivity;
import com.talvalio.mobile.android.widget.ButtonGateway;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds gateways on the LAN through Android NSD (DNS-SD) and adds one sign-in button per gateway
 * to the login options screen. NSD callbacks are queued in mEventCache, and addGatewayButtons()
 * takes them out by waiting on that list.
 */
public class NetworkServiceDiscoveryUtility {

    /**
     * The type must match exactly, trailing dot included. onServiceFound also keeps only names
     * that contain SERVICE_NAME.
     */
    public static final String SERVICE_TYPE = "_workstation._tcp.";
    public static final String SERVICE_NAME = "talvalio-gw";

    Locale localeCurrent;
    /**
     * Milliseconds allowed for each wait on the event cache.
     */
    private static final int TIMEOUT = 300;

    NsdManager mNsdManager;
    NsdManager.ResolveListener mResolveListener;
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager.RegistrationListener mRegistrationListener;

    /**
     * Held weakly so this utility does not keep the activity alive; get() returns null once the
     * activity is collected.
     */
    private WeakReference<LoginOptionsActivity> activityWeakRef;

    /**
     * Id of this wait.
     */
    private int mWaitId = 0;
    /**
     * Cache for callback event data.
     */
    private final List<NetworkServiceDiscoveryUtility.EventData> mEventCache = new ArrayList<>();

    LinearLayout ll = null;
    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Handles up to 32 found services. For each it resolves and adds a button for up to 32 resolve
     * events, and every wait blocks the caller for up to 300 ms. Adding views means this must run
     * on the UI thread.
     */
    public void addGatewayButtons(){
        ll = activityWeakRef.get().findViewById(R.id.login_options);
        for (int i = 0; i < 32; ++i) {
            EventData e = waitForCallback("onServiceFound");
            // Stops as soon as no found event arrives within 300 ms.
            if (e == null || e.mInfo == null) {
                break;
            }

            LogUtility.getInstance().d(this.getClass().getSimpleName(), " onPostExecute() resolving service... [" + e.mInfo.getServiceName() + "]");
            // A new listener for each resolve: the last one may still be busy with a resolve that
            // timed out here, and the platform refuses a listener that is in use.
            initializeResolveListener();
            mNsdManager.resolveService(e.mInfo, mResolveListener);
            for (int j=0; j < 32; ++j) {
                EventData resolved = waitForCallback("onServiceResolved");
                if (resolved == null) {
                    break;
                }
                LogUtility.getInstance().d(this.getClass().getSimpleName(), " onPostExecute() id = " + String.valueOf(mWaitId) + ": ServiceName = " + resolved.mInfo.getServiceName());
                if (resolved.mInfo != null) {
                    TalvaLioGateway gw = parseServiceInfo(resolved.mInfo);
                    LogUtility.getInstance().d(this.getClass().getSimpleName(), "Gateway Information = " + gw.toString());
                    final ButtonGateway buttonGateway = new ButtonGateway(ll.getContext());
                    buttonGateway.setGateway(gw);
                    buttonGateway.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    buttonGateway.setText(activityWeakRef.get().getResources().getString(R.string.action_sign_in_to_gw) + "\n  " + gw.getIpHostname() + " " + gw.getIpMacAddress());
                    buttonGateway.setCompoundDrawablesWithIntrinsicBounds(R.drawable.talvalio_gw, 0, 0, 0);
                    buttonGateway.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), LoginToGatewayActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("Gateway", ((ButtonGateway)v).getGateway());
                            v.getContext().startActivity(intent);
                            v.getContext().fileList();
                        }
                    });
                    ll.addView(buttonGateway,llParams);
                }
                // Events stay cached until removed here. waitForCallback scans from the start, so
                // without the removal it would return the same event again.
                synchronized (mEventCache) {
                    mEventCache.remove(resolved);
                }
            }
            synchronized (mEventCache) {
                mEventCache.remove(e);
            }
        }
        // Waits 300 ms more for stray events; the result is only logged.
        checkForAdditionalEvents();
    }


    /**
     * The service name should hold the hostname and the MAC joined by the literal text \\032, e.g.
     * "gw\\032AABBCC" gives hostname "gw" and MAC "AABBCC". With no separator the whole name
     * becomes the hostname and the MAC stays unset.
     */
    private TalvaLioGateway parseServiceInfo(NsdServiceInfo nsdServiceInfo) {
        TalvaLioGateway gw = new TalvaLioGateway();
        // Needs resolved info, because getHost() is filled in only by resolution.
        gw.setIpAddress(nsdServiceInfo.getHost().getHostAddress());
        String serviceInfo = nsdServiceInfo.getServiceName();
        serviceInfo = serviceInfo.replace("\\\\032", ",");

        String[] sn = serviceInfo.split(",");
        if (sn != null && sn.length > 1) {
            gw.setIpHostname(sn[0].trim());
            // Upper-cased with the device locale captured in setup.
            gw.setIpMacAddress(sn[1].toUpperCase(localeCurrent).trim());
        } else {
            gw.setIpHostname(nsdServiceInfo.getServiceName());
        }

        LogUtility.getInstance().d(this.getClass().getSimpleName(), " parseServiceInfo() gw = " + gw);
        return gw;
    }

    /**
     * Must run before discoverServices or addGatewayButtons(): it stores the activity, the
     * NsdManager and the locale, and builds the listeners.
     */
    public void setup(LoginOptionsActivity activity) {
        activityWeakRef = new WeakReference<LoginOptionsActivity>(activity);
        mNsdManager = (NsdManager) activityWeakRef.get().getApplicationContext().getSystemService(Context.NSD_SERVICE);

        localeCurrent = activityWeakRef.get().getApplicationContext().getResources().getConfiguration().locale;

        initialize();
    }

    /**
     * Only drops the manager reference and does not stop discovery. Call stopDiscovery first,
     * since after this it throws NullPointerException.
     */
    public void shutdown() {
        if (mNsdManager != null) {
            mNsdManager = null;
        }
    }

    private void initialize() {
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                LogUtility.getInstance().d("NetworkServiceDiscoveryUtility", " onDiscoveryStarted() Service discovery start!");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                LogUtility.getInstance().d("NetworkServiceDiscoveryUtility", " onServiceFound() Service discovery success [" + serviceInfo + "]");
                if (serviceInfo.getServiceType().equals(SERVICE_TYPE)) {
                    if (serviceInfo.getServiceName().contains(SERVICE_NAME)) {
                        LogUtility.getInstance().d("NetworkServiceDiscoveryUtility", " onServiceFound() found service name = " + serviceInfo.getServiceName());
                        setEvent("onServiceFound", serviceInfo);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtility.getInstance().d("NetworkServiceDiscoveryUtility", " onDiscoveryStopped() discovery STOPPED!");
            }

            // After a failed start or stop the platform has already dropped this listener, so
            // there is nothing left to stop; stopping it again would throw.
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };

    }

    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            // Failed resolves are not recorded, so the wait for onServiceResolved just times out.
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                LogUtility.getInstance().d("NetworkServiceDiscoveryUtility", " onServiceResolved() service info " + serviceInfo);
                setEvent("onServiceResolved", serviceInfo);
            }
        };
    }

    /**
     * Results arrive asynchronously through setEvent; addGatewayButtons() collects them.
     */
    public void discoverServices() {
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery() {
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    /**
     * Waits up to TIMEOUT ms for an Nsd callback with the given name.
     * Only the first matching callback is returned.
     *
     * @param callbackName The name of the (overridden) NSD callback to wait for.
     * @return A callback object that contains either service name or error code.
     */
    private NetworkServiceDiscoveryUtility.EventData waitForCallback(String callbackName) {
        // All access to mEventCache holds its lock. wait() releases the lock, so setEvent can add
        // events and notify.
        synchronized (mEventCache) {
            mWaitId++;
            LogUtility.getInstance().d(this.getClass().getSimpleName(), " waitForCallback() Waiting for [" + callbackName + "], id=" + String.valueOf(mWaitId));

            try {
                long now = SystemClock.uptimeMillis();
                // Kept across wake-ups so entries already checked are not scanned again.
                int nextEventIndex = 0;
                long elapsedTime = 0;
                while (elapsedTime < TIMEOUT) {
                    for (; nextEventIndex < mEventCache.size(); ++nextEventIndex) {
                        NetworkServiceDiscoveryUtility.EventData event = mEventCache.get(nextEventIndex);

                        if (event.mCallbackName.equals(callbackName)) {

                            LogUtility.getInstance().d(this.getClass().getSimpleName(), " waitForCallback() exiting wait id=" + String.valueOf(mWaitId));
                            return event;
                        }
                    }

                    // Waits only for the time left, e.g. after waking at 120 ms it waits 180 ms
                    // more. Wake-ups for other callbacks therefore never stretch the total past
                    // about 300 ms.
                    mEventCache.wait(TIMEOUT - elapsedTime);
                    elapsedTime = SystemClock.uptimeMillis() - now;
                    LogUtility.getInstance().d(this.getClass().getSimpleName(), " waitForCallback() mWaitId = " + mWaitId + ", elapsedTime=" + String.valueOf(elapsedTime) + "ms");
                }
                LogUtility.getInstance().d(this.getClass().getSimpleName(), " waitForCallback() timed out waiting id=" + String.valueOf(mWaitId));
                return null;

            } catch (InterruptedException ex) {
                return null;
            }
        }
    }


    /**
     * Waits for any NSD callbacks.  Return if any were received after
     * the current moment.
     *
     * @return An EventData object for any callback that will return any error,
     *         or null otherwise.
     * @throws InterruptedException when the synchronize wait is interrupted.
     */
    private NetworkServiceDiscoveryUtility.EventData waitForNewEvents() throws InterruptedException {
        LogUtility.getInstance().d(this.getClass().getSimpleName(), "waitForNewEvents() Waiting for a bit, id=" + String.valueOf(mWaitId));
        long now = SystemClock.uptimeMillis();
        long elapsedTime = 0;

        synchronized (mEventCache) {
            // Start looking after the end of the current EventCache
            int latestEventIndex = mEventCache.size();
            while (elapsedTime < TIMEOUT) {
                // Only events added after entry count; anything already cached is ignored.
                if (latestEventIndex < mEventCache.size()) {
                    // return the first new event
                    return mEventCache.get(latestEventIndex);
                }
                mEventCache.wait(TIMEOUT - elapsedTime);
                elapsedTime = SystemClock.uptimeMillis() - now;
            }
            return null;
        }
    }

    /**
     * Check all mCallbackNames upon exiting wait state, looking for unexpected
     * callbacks that set an error after our expected onServiceResolved has
     * occurred.
     *
     * @return True if none of our assumptions are violated, false otherwise.
     */
    boolean checkForAdditionalEvents() {
        try {

            // Once we received the service resolution callback we expect
            // to see all other callbacks.
            NetworkServiceDiscoveryUtility.EventData e = waitForNewEvents();
            if (e != null) {
                String name = (e.mInfo != null) ? "(" + e.mInfo.getServiceName() + ")" : "";
                LogUtility.getInstance().d(this.getClass().getSimpleName(),
                        "checkForAdditionalEvents() ignoring unexpected event " +
                                e.mCallbackName + name);
                return false;
            }

        } catch (InterruptedException e) {
            LogUtility.getInstance().e(this.getClass().getName(), "checkForAdditionalEvents() Exception, ", e);
            return false;
        }

        return true;
    }

    /**
     * For callbacks that fail, return just the error code and no service name;
     *
     * @param callbackName The overridden NSD callback name.
     * @param errorCode    The error code returned by the callback
     */
    private void setEvent(String callbackName, int errorCode) {
        LogUtility.getInstance().d(this.getClass().getSimpleName(), " setEvent() [" + callbackName + "] failed with " + String.valueOf(errorCode));
        NetworkServiceDiscoveryUtility.EventData event = new NetworkServiceDiscoveryUtility.EventData(callbackName, errorCode);
        synchronized (mEventCache) {
            mEventCache.add(event);
            // notify wakes a single waiting thread, which is enough while only one caller waits at
            // a time.
            mEventCache.notify();
        }
    }

    /**
     * For successful callbacks, return the service name and a true flag.
     *
     * @param callbackName The name of the overridden callback.
     * @param info         The NsdServiceInfo object containing our service name
     */
    private void setEvent(String callbackName, NsdServiceInfo info) {
        LogUtility.getInstance().d(this.getClass().getSimpleName(), "setEvent() Received event [" + callbackName + "] for " + info.getServiceName());
        NetworkServiceDiscoveryUtility.EventData event = new NetworkServiceDiscoveryUtility.EventData(callbackName, info);
        synchronized (mEventCache) {
            mEventCache.add(event);
            mEventCache.notify();
        }
    }

    void clearEventCache() {
        synchronized (mEventCache) {
            mEventCache.clear();
        }
    }

    int eventCacheSize() {
        synchronized (mEventCache) {
            return mEventCache.size();
        }
    }

    /**
     * One NSD callback. A successful one carries the service info; a failed one carries an error
     * code and a null mInfo.
     */
    private final class EventData {
        private final String mCallbackName;
        private final int mErrorCode;
        private final boolean mSucceeded;

        private final NsdServiceInfo mInfo;

        EventData(String callbackName, NsdServiceInfo info) {
            mCallbackName = callbackName;
            mSucceeded = true;
            mErrorCode = 0;
            mInfo = info;
        }

        EventData(String callbackName, int errorCode) {
            mCallbackName = callbackName;
            mSucceeded = false;
            mErrorCode = errorCode;
            mInfo = null;
        }
    }
}
