/*
 * Holds the current MRGS configuration in memory, loading it lazily from RemoteConfigStorage and
 * replacing it when a transfer response carries a parsable config. updateConfig sends a config
 * request through the service API. uploadFinished turns a payload with an "action" and a non-empty
 * "response" map into an MRGSConfig. setConfig then stores it, persists it and broadcasts it to
 * listeners, all under one lock. Failures are only logged.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate
{
    /**
     * Volatile so that the unlocked null check in getLatestConfig sees a config published by
     * another thread.
     */
    private volatile MRGSConfig config = null;
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    private final List<OnUpdateConfigListener> listeners = new ArrayList<OnUpdateConfigListener>();
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl()
    {
    }

    @Override
    public MRGSConfig getLatestConfig()
    {
        // Double-checked locking: once a config is set, callers skip the lock. While config stays
        // null, every call takes the lock and reads storage again.
        if (config == null)
        {
            synchronized (this)
            {
                if (config == null)
                {
                    config = storage.read();
                }
            }
        }
        return config;
    }

    @Override
    public void addOnUpdateConfigListener(OnUpdateConfigListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    @Override
    public boolean removeOnUpdateConfigListener(OnUpdateConfigListener listener)
    {
        return listeners.remove(listener);
    }

    @Override
    public void updateConfig()
    {
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    /**
     * Assignment, persistence and listener callbacks all run under the lock that getLatestConfig
     * uses, so a lazy load cannot interleave with them.
     */
    private void setConfig(MRGSConfig config)
    {
        synchronized (this)
        {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig()
    {
        if (config != null)
        {
            storage.write(config);
        }
    }

    private void notifyUpdate()
    {
        if (config != null)
        {
            // Iterates over a copy, so a listener can add or remove listeners inside
            // onConfigUpdated without breaking the loop.
            final ArrayList<OnUpdateConfigListener> currentListeners = new ArrayList<OnUpdateConfigListener>(listeners);
            for (OnUpdateConfigListener listener : currentListeners)
            {
                listener.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String requestPath, MRGSMap response)
    {
        // Parses requestPath as a JSON map. If that yields null or has no "action" entry, the
        // method returns without even logging a failure.
        final MRGSMap mrgsResponse = MRGSJson.mapWithString(requestPath);
        if (mrgsResponse != null)
        {
            final Object action = mrgsResponse.valueForKey("action");
            if (action != null)
            {
                if (!mrgsResponse.containsKey("response"))
                {
                    uploadFailed(null, "response is null", response);
                    return;
                }
                final MRGSMap mrgsData = (MRGSMap)mrgsResponse.get("response");
                if (mrgsData == null || mrgsData.isEmpty())
                {
                    uploadFailed(null, "response is null", response);
                    return;
                }

                try
                {
                    // Only a JSONException is routed to uploadFailed, and the log line runs after
                    // the listeners have already been notified.
                    final MRGSConfig config = MRGSConfig.from(new JSONObject(mrgsData.asJsonString()));
                    setConfig(config);
                    MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
                }
                catch (JSONException e)
                {
                    uploadFailed(null, e.getMessage(), response);
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String reason, MRGSMap response)
    {
        MRGSLog.vp(TAG + " update config, failed: " + reason);
    }

    @Override
    public boolean hasConfig()
    {
        // Neither this method nor getConfig reads storage, so both report no config until a lazy
        // load or a successful update has happened.
        return config != null;
    }

    @Override
    public MRGSConfig getConfig()
    {
        return config;
    }

    public void setMobTrackingEnabled(boolean mobTrackingEnabled)
    {
        isMobTrackingEnabled = mobTrackingEnabled;
    }
}
