/*
 * Wraps one ContentDirectory item as a media entry. The constructor does all the work: it reads
 * duration, playback URL and MIME type from the item's first resource, takes the first albumArtURI
 * property as the poster, and decides once whether the item counts as video. isSupported,
 * getPosterUrl and getFileUrl then just return what the constructor stored.
 */
package com.garvelin.cast.dcasu.server.dlna;

import android.util.Log;

import com.garvelin.android.utils.DateTimeUtils;
import com.garvelin.android.utils.MediaUtils;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.MediaHelper;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;

public class DlnaFile extends MediaEntry
{

	private static final String LOG_TAG = DlnaFile.class.getName();

	@Override
	public boolean isVideo() 
	{
		return false;
	}

	@Override
	public boolean isAudio()
	{
		return false;
	}

	private String url = null;

	private String albumArtUri = null;

	/**
	 * entry must be non-null. If it has no first resource, no duration is set, url stays null, and
	 * the missing address is reported.
	 */
	public DlnaFile(Server2 server, DirectoryInfo parent, String name, String id, long modifiedOn, long length, boolean loadLength, Item entry) 
	{
		super(server, parent, name, id, modifiedOn, length, loadLength);
		Res res = entry.getFirstResource();
		if (res != null)
		{
			String duration = res.getDuration();
			if (duration != null)
			{
				try
				{
					// parseTime turns the DIDL duration text into a number. A negative result is
					// reported, and MediaHelper.loadDuration is then asked to fill the duration in
					// from the media.
					setDuration(DateTimeUtils.parseTime(duration));
					if (getDuration() < 0)
					{
						//Lets report the error and load the duration on the fly
						//to correct any problems with parsing duration
						DCastApplication.reportException2(new Exception("Failed at converting " + duration + " into long " + getDuration()));
						MediaHelper.loadDuration(this, false);
					}
				} catch(Throwable e)
				{
					// Any parsing failure is only logged and reported, so construction goes on
					// without a duration.
					Log.w(LOG_TAG, "Unable to convert into long " + duration);
					DCastApplication.reportException2(new Exception("Unable to convert " + duration + " into long", e));
				}
			}
		}

		// Only the first albumArtURI property is kept; any later ones are ignored.
		DIDLObject.Property<?> foundProp = null;
		for (DIDLObject.Property<?> prop : entry.getProperties())
		{
			String name2 = prop.getDescriptorName();
			if ("albumArtURI".equals(name2))
			{
				//Pick first
				foundProp = prop;
				break;
			}
		}
		if (foundProp != null)
		{
			String rUrl = foundProp.getValue().toString();
			albumArtUri = rUrl;
		}
		// Video is decided in up to three steps, each tried only if the one before said no: the
		// title's extension, then the resource URL's extension, then the MIME primary type. So
		// "video/mp4" counts as video and "audio/mpeg" does not.
		video = MediaUtils.isVideoExtension(name);
		if (res != null)
		{
			url = res.getValue();
			if (!video)
				video = MediaUtils.isVideoExtension(url);
			if (!video)
			{
				String type = res.getProtocolInfo().getContentFormatMimeType().getType().toLowerCase();
				video = "video".equals(type);
			}
		} else
		{
			DCastApplication.reportException2(new Exception("Unable to get address for server " + getServer().getDisplayName2()));
		}
	}

	@Override
	public boolean isSupported() 
	{
		return video;
	}

	/**
	 * Declared after the constructor, but its initializer runs before the constructor body, so the
	 * value set there is not overwritten.
	 */
	private boolean video = false;

	@Override
	public String getPosterUrl()
	{
		return albumArtUri;
	}

	@Override
	public String getFileUrl() {
		return url;
	}
}
