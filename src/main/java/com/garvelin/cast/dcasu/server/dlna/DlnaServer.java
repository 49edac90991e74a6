/*
 * Browses a UPnP ContentDirectory service on one remote device through a Cling control point,
 * turning its containers into folder entries and its items into DlnaFile entries. Listing is
 * asynchronous: fetchChildren sends a Browse for direct children, and its callback either hands
 * the collected entries to notifyListed or pages again with what it has so far; failures go to
 * notifyListingFailed. connect, createFolder and deleteDirectory all end up listing either the
 * root object "0" or some folder. getFileByPath instead blocks on a metadata Browse, and
 * openStream reads the item's own HTTP URL.
 */
package com.garvelin.cast.dcasu.server.dlna;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DateTimeUtils;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerInfo;
import com.garvelin.cast.dcasu.ui.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DlnaServer extends Server2 {

	private static final String LOG_TAG = DlnaServer.class.getName();

	/**
	 * The control point executes every Browse. cds is the device's ContentDirectory service, and
	 * device supplies the name, icons and UDN.
	 */
	private ControlPoint controlPoint = null;
	private final RemoteService cds;
	private final RemoteDevice device;

	public DlnaServer(Context context, DlnaServerManager dlnaServersManager, ControlPoint controlPoint, RemoteService cds, RemoteDevice device) {
		// The server info handed to the base class always reports isAvailable as false.
		super(context, dlnaServersManager, new ServerInfo() {
			@Override
			public boolean isAvailable() {
				return false;
			}
		});
		this.controlPoint = controlPoint;
		this.cds = cds;
		this.device = device;
	}

	@Override
	public void createFolder(FolderEntry directory) {
		// A null folder lists the root; otherwise the same folder is listed again through a
		// DirectoryInfo built from it.
		DirectoryInfo parent = null;
		if (directory == null)
		{
			parent = null;
		} else
		{
			parent = new DirectoryInfo(directory);
		}
		if (parent == null)
		{
			connect();
		} else
		{
			listDirectory(parent);
		}
	}

	@Override
	public void listDirectory(DirectoryInfo directory) {
		fetchChildren(directory, null);
	}

	/**
	 * allEntries is null on the first call and holds every entry gathered so far on later pages.
	 * Its size becomes the starting index of the next Browse.
	 */
	private void fetchChildren(DirectoryInfo directory, List<ServerEntry> allEntries)
	{
		String id = null;
		if (directory == null)
		{
			id = null;
		} else
		{
			id = directory.getId();
		}
		// No directory, or a directory without an id, falls back to listing the root.
		if (id == null)
		{
			connect();
		} else
		{
			Log.i(LOG_TAG, "Going to browse " + id);
			int skip = 0;
			if (allEntries != null)
			{
				skip = allEntries.size();
			}
			// Requests direct children with filter "*", starting at skip, and leaves the page size
			// as null.
			Browse callback = new Browse(cds, id, BrowseFlag.DIRECT_CHILDREN, "*", skip, null)
			{
				@Override
				public void received(ActionInvocation arg0, DIDLContent arg1)
				{
					// NumberReturned counts this page and TotalMatches the whole folder. A short
					// page is reported but still handled.
					long actionResultsSize = Long.parseLong(arg0.getOutput("NumberReturned").getValue().toString());
					long sizeWeShouldGet = Long.parseLong(arg0.getOutput("TotalMatches").getValue().toString());
					if (actionResultsSize < sizeWeShouldGet) {
						AppLogger.reportException(new Exception("Got " + actionResultsSize + " of " + sizeWeShouldGet));
					}
					// Each page builds a fresh list seeded with the earlier entries, so the list
					// passed on is never the one the previous call received.
					List<ServerEntry> newResults = new ArrayList<>();
					if (allEntries != null)
					{
						newResults.addAll(allEntries);
					}
					List<Container> containers = arg1.getContainers();
					for (Container container : containers)
					{
						Log.i(LOG_TAG, "Got container");
						// A container that fails to convert is logged and skipped.
						try {
							newResults.add(new FolderEntry(DlnaServer.this, directory, container.getTitle(), container.getId()));
						} catch (Exception e)
						{
							Log.w(LOG_TAG, "Error looking directory " + container.getId() + " title " + container.getTitle(), e);
						}
					}
					List<Item> videos = arg1.getItems();
					for (Item entry : videos)
					{
						Log.i(LOG_TAG, "Got item " + entry);
						String title = null;
						try
						{
							// The date stays -1 unless a non-empty "date" property parses; if
							// there are several, the last one wins.
							long dateTimeLong = -1;
							for (DIDLObject.Property<?> prop : entry.getProperties())
							{
								if (prop != null)
								{
									String name = prop.getDescriptorName();
									if (name.equals("date"))
									{
										String dateTime = prop.getValue().toString();
										if (!TextUtils.isEmpty(dateTime))
										{
											dateTimeLong = DateTimeUtils.parseDate(dateTime);
										}
									}
								}
							}
							title = entry.getTitle();
							Res resource = entry.getFirstResource();
							// An item without a resource throws here, and the catch below logs it,
							// reports it and skips the item.
							Long size = resource.getSize();
							long length = -1;
							// A missing size is passed on as -1.
							if (size == null)
							{
								length = -1;
							} else
							{
								length = size;
							}
							newResults.add(new DlnaFile(DlnaServer.this, directory, title, entry.getId(), dateTimeLong, length, false, entry));
						} catch (Exception e)
						{
							Log.w(LOG_TAG, "Error looking file " + entry.getId() + " title " + entry.getTitle(), e);
							AppLogger.reportException(e);
						}
					}
					// Example: TotalMatches is 250 and pages hold 100. The checks are 0+100 and
					// then 100+100, both below 250, so two more calls follow with skip 100 and
					// then skip 200. The third check is 200+50, so all 250 entries are delivered
					// together.
					if ((allEntries == null ? 0 : allEntries.size()) + actionResultsSize >= sizeWeShouldGet)
					{
						//Are we done
						notifyListed(directory, newResults);
					} else
					{
						//We did not get all entries. Fetch some more.
						fetchChildren(directory, newResults);
					}
				}

				@Override
				public void updateStatus(Status status)
				{
					Log.v(LOG_TAG, "Status " + status.getDefaultMessage());
				}

				@Override
				public void failure(ActionInvocation reason, UpnpResponse operation, String defaultMsg)
				{
					Log.w(LOG_TAG, "Call failure: " + defaultMsg);
					Log.w(LOG_TAG, "Failure operation for " + reason + " got response: " + operation);
					// A failure on any page drops the entries gathered so far and only reports the
					// message.
					notifyListingFailed(defaultMsg);
				}
			};
			// execute returns at once, and results arrive later on the callback.
			controlPoint.execute(callback);
		}
	}

	/**
	 * Asks the ContentDirectory for the item's own metadata (BrowseMetadata) and waits for the
	 * answer. The entry has no parent, as the object id alone does not name its container.
	 */
	@Override
	public MediaEntry getFileByPath(final String serverPath) throws ServerException {
		// One-element arrays let the callback hand its result and error back to this method.
		final MediaEntry[] found = new MediaEntry[1];
		final String[] error = new String[1];
		Browse callback = new Browse(cds, serverPath, BrowseFlag.METADATA, "*", 0, null)
		{
			@Override
			public void received(ActionInvocation invocation, DIDLContent didl)
			{
				// Only the first item of the metadata reply is used; containers are ignored.
				for (Item entry : didl.getItems())
				{
					Res resource = entry.getFirstResource();
					Long size = resource == null ? null : resource.getSize();
					found[0] = new DlnaFile(DlnaServer.this, null, entry.getTitle(), entry.getId(), parseItemDate(entry),
							size == null ? -1 : size, false, entry);
					break;
				}
			}

			@Override
			public void updateStatus(Status status)
			{
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
			{
				error[0] = defaultMsg;
			}
		};
		try
		{
			// get() blocks the calling thread until the callback has run, so found and error are
			// already set when they are read below.
			controlPoint.execute(callback).get();
		} catch (InterruptedException | ExecutionException e)
		{
			throw new ServerException("Unable to get item " + serverPath, e);
		}
		if (found[0] == null)
		{
			// With no item and no failure message, the exception text names the missing path.
			throw new ServerException(error[0] != null ? error[0] : "No item " + serverPath);
		}
		return found[0];
	}

	/**
	 * The item's "date" property in milliseconds, or -1 when it has none.
	 */
	private static long parseItemDate(Item entry)
	{
		// Unlike the listing loop, this returns the first non-empty "date" property.
		for (DIDLObject.Property<?> prop : entry.getProperties())
		{
			if (prop != null && "date".equals(prop.getDescriptorName()) && prop.getValue() != null
					&& !TextUtils.isEmpty(prop.getValue().toString()))
			{
				return DateTimeUtils.parseDate(prop.getValue().toString());
			}
		}
		return -1;
	}

	/**
	 * Reads the item from the media server's own URL; toOffset is the last byte wanted
	 * (inclusive), as in an HTTP Range, and a negative fromOffset reads the whole file.
	 */
	@Override
	public InputStream openStream(MediaEntry file, long bytesToSkip, long totalLength) throws ServerException {
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(file.getFileUrl()).openConnection();
			// A negative bytesToSkip sends no Range header. Otherwise totalLength becomes the
			// range end, and a negative totalLength leaves the end open: 100 and -1 give
			// "bytes=100-", while 100 and 499 give "bytes=100-499".
			if (bytesToSkip >= 0)
			{
				connection.setRequestProperty("Range", "bytes=" + bytesToSkip + "-" + (totalLength >= 0 ? String.valueOf(totalLength) : ""));
			}
			return connection.getInputStream();
		} catch (IOException e)
		{
			// I/O errors from opening the connection or reading the response are rethrown through
			// toConnectionException.
			throw toConnectionException(e);
		}
	}

	@Override
	public boolean requiresLogin() {
		return false;
	}

	@Override
	public void deleteDirectory(DirectoryInfo currentDirectory)
	{
		// Only lists the parent of the given folder, or the root when there is no parent; nothing
		// is removed on the device.
		DirectoryInfo parent = currentDirectory.getParent();
		if (parent == null)
		{
			connect();
		} else
		{
			listDirectory(parent);
		}
	}

	@Override
	public void connect()
	{
		// "0" is the ContentDirectory root object id. The root has no parent and takes its title
		// from getRootFolderTitle.
		DirectoryInfo dInfo = new DirectoryInfo(null, getRootFolderTitle(), "0");
		listDirectory(dInfo);
	}

	@Override
	public void showSettings(BaseActivity activity) {
		//Dont show for DLNA servers
	}

	@Override
	public String getDisplayName2()
	{
		// Prefers the friendly name from the device details, and falls back to Cling's display
		// string.
		DeviceDetails details = device.getDetails();
		if (details != null)
		{
			return details.getFriendlyName();
		} else
		{
			return device.getDisplayString();
		}
	}

	@Override
	public String getHostAddress()
	{
		// Replaces the current pick whenever it is taller or wider than the next icon, so icons of
		// 48x48 then 120x120 keep 48x48. The icon URI is appended to the scheme and authority of
		// the device description URL. Null is returned when there are no icons or building the
		// address fails.
		Icon[] icons = device.getIcons();
		Icon couldBeIcon = null;
		for (Icon icon : icons)
		{
			if (couldBeIcon == null || couldBeIcon.getHeight() > icon.getHeight() || couldBeIcon.getWidth() > icon.getWidth())
			{
				couldBeIcon = icon;
			}
		}
		if (couldBeIcon != null)
		{
			try
			{
				URI uri = couldBeIcon.getUri();
				URL descriptorURL = device.getIdentity().getDescriptorURL();
				String address = descriptorURL.getProtocol() + "://" + descriptorURL.getAuthority() + uri.toString();
				return address;
			} catch (Exception e)
			{
				Log.w(LOG_TAG, "Error getting address.", e);
			}
		}
		return null;
	}

	@Override
	public String getUniqueIdSuffix(boolean hideSecureInfo) {
		// The UDN string identifies this server, and DlnaServerManager keys its map by the same
		// UDN.
		return device.getIdentity().getUdn().toString();
	}
}
