/*
 * Discovers UPnP media servers and keeps one DlnaServer for each device that offers a
 * ContentDirectory service, keyed by the device's UDN. The constructor binds Cling's Android UPnP
 * service. Once that service connects, a registry listener adds and removes servers as devices
 * appear and disappear and calls register after each change, and a search is sent. getServers and
 * findServer read the same map under its lock, and refresh does nothing until the service is
 * bound.
 */
package com.garvelin.cast.dcasu.server.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.seamless.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

public class DlnaServerManager extends ProtocolManagerBase 
{
	private static final String LOG_TAG = DlnaServerManager.class.getName();

	/**
	 * Guarded by synchronizing on the map itself, which every read and write in this class does.
	 */
	private Map<UDN, DlnaServer> servers = new HashMap<UDN, DlnaServer>();

	public DlnaServerManager(Context context) 
	{
		super(context);
		try
		{
			// Routes Cling's logging to the Android log. A ConcurrentModificationException from
			// this is only logged and reported.
			LoggingUtil.resetRootHandler(
					new FixedAndroidLogHandler()
			);
		} catch (ConcurrentModificationException e)
		{
			Log.w(LOG_TAG, "Error setting log handler", e);
			AppLogger.reportException(e);
		}
		// serviceConnection is set by a field initializer, which runs before this constructor
		// body, so it is already non-null when bindService is called.
		context.getApplicationContext().bindService(
				new Intent(context, AndroidUpnpServiceImpl.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE
		);
	}

	@Override
	public void refresh()
	{
		if (upnpService != null)
		{
			// Sends a discovery search; devices that answer arrive through remoteDeviceAdded.
			upnpService.getControlPoint().search();
		}
	}

	private AndroidUpnpService upnpService = null;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// A binder of another type lands in the ClassCastException handler, leaving no
				// listener and sending no search.
				upnpService = (AndroidUpnpService) service;
				upnpService.getRegistry().addListener(new RegistryListener()
				{
					@Override
					public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
					{
					}

					@Override
					public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
					{

					}

					@Override
					public void remoteDeviceAdded(Registry registry, RemoteDevice device)
					{
						device.getServices();
						// Devices without a ContentDirectory service are skipped. A device found
						// again with the same UDN replaces its earlier server.
						RemoteService remote = device.findService(new UDAServiceId("ContentDirectory"));
						if (remote != null && upnpService != null)
						{
							DlnaServer server = new DlnaServer(getContext(), DlnaServerManager.this, upnpService.getControlPoint(), remote, device);
							synchronized(servers)
							{
								servers.put(device.getIdentity().getUdn(), server);
							}
							register();
						} else
						{
							Log.w(LOG_TAG, "Found device " + device.getDisplayString() + " but no content service or no upnpService");
						}
					}

					@Override
					public void remoteDeviceUpdated(Registry registry, RemoteDevice device)
					{
					}

					@Override
					public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
					{
						synchronized(servers)
						{
							// Removal is by UDN, so it matches the key used when the server was
							// added.
							servers.remove(device.getIdentity().getUdn());
						}
						register();
					}

					@Override
					public void localDeviceAdded(Registry registry, LocalDevice device)
					{
					}

					@Override
					public void localDeviceRemoved(Registry registry, LocalDevice device)
					{
					}

					@Override
					public void beforeShutdown(Registry registry)
					{
					}

					@Override
					public void afterShutdown()
					{

					}
				});
				refresh();
			} catch (ClassCastException e)
			{
				Log.w(LOG_TAG, "Unable to cast class", e);
				DCastApplication.reportException2(e);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the service makes refresh and new-device handling skip it. Servers already
			// in the map stay there.
			upnpService = null;
		}
	};

	@Override
	public List<Server2> getServers() 
	{
		synchronized(servers)
		{
			// Returns a read-only snapshot copied under the lock.
			return Collections.unmodifiableList(new ArrayList<>(servers.values()));
		}
	}

	@Override
	public String getName() 
	{
		return "DLNA/UPnP";
	}

	@Override
	public Server2 findServer(String uniqueID) {
		// The id, after stripPrefix, is parsed as a UDN and looked up; an unknown device gives
		// null.
		UDN udn = UDN.valueOf(stripPrefix(uniqueID));
		synchronized(servers)
		{
			return servers.get(udn);
		}
	}

	@Override
	public String getScheme()
	{
		return "DLNA";
	}
}
