package com.mivorio.dev657132.app931897;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdController
{
	/**
	 * Notification channel for Oreo.
	 */
	private static final String DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * Actions that can be received.
	 */
	public static final String ACTION_SET_ITEM = "com.mivorio.dev657132.app931897.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev657132.app931897.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev657132.app931897.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev657132.app931897.AudioCache.action.DELETE";
	public static final String ACTION_START = "com.mivorio.dev657132.app931897.AudioCache.action.START";

	/**
	 * Broadcasts that can be sent out.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev657132.app931897.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev657132.app931897.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev657132.app931897.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev657132.app931897.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev657132.app931897.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_LOADED = "com.mivorio.dev657132.app931897.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev657132.app931897.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev657132.app931897.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev657132.app931897.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Keys for actions and broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev657132.app931897.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev657132.app931897.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.mivorio.dev657132.app931897.extra.FILENAME";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev657132.app931897.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev657132.app931897.extra.MERGE_AND_DELETE";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev657132.app931897.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev657132.app931897.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev657132.app931897.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev657132.app931897.extra.TOTAL_BYTES";
	public static final String EXTRA_FILE = "com.mivorio.dev657132.app931897.extra.FILE";
	public static final String EXTRA_STATUS = "com.mivorio.dev657132.app931897.extra.STATUS";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev657132.app931897.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE";

	/**
	 * Feedback callback.
	 */
	private AdController.StatusCallback statusListener;

	/**
	 * The empty string means no file is selected yet. setCacheFile then merges the entries
	 * gathered so far into the first file chosen.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file the loader is working on. It blocks duplicate loads and filters loader
	 * results; "" when idle.
	 */
	private String loadingFilename;
	/**
	 * Name of the file the saver is working on. It blocks duplicate saves and filters saver
	 * results; "" when idle.
	 */
	private String savingFilename;

	/**
	 * Filename to load once the in-flight save finishes, is cancelled or fails. An empty string
	 * means none is queued.
	 */
	private String pendingFilename = "";
	private long lastSaveTime;
	private long savingTime;
	private long lastChangeTime;

	/**
	 * Set of URIs queued for download. It is set to null whenever it becomes empty, so every
	 * reader must treat null as an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads that raised the foreground notification. Each showDownloadNotification
	 * call adds one; each finished, cancelled or failed item takes one back. At zero the service
	 * saves and calls stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Default cache size.
	 *
	 * @return the default cache size.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Cache maps by filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Reports the result of deleting a cached file.
	 */
	private AudioCacheMap.CacheMapListener mapListener = (String key, String path, boolean deleted) ->
	{
		if(deleted)
		{
			broadcastDeleted(key, path);
		}
		else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built at field initialization so it is never null before onCreate. Its status listener is
	 * attached in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Store listener that indicates when the current cache state changes.
	 *
	 * We must update the lastChangeTime and also broadcast an
	 * STATUS_CHANGE so anyone watching can update their screen or state.
	 */
	private AdController.StatusCallback cacheStatusListener = (key, state) ->
	{
		/**
		 * Whenever anything changes, we need to update the timer that watches
		 * these changes (for the sake of saving the state of the data).
		 */
		lastChangeTime = System.currentTimeMillis();

		/**
		 * Broadcast the new status.
		 */
		Intent intent = new Intent();
		// Any status change moves lastChangeTime forward above, which is what lets needsSave and
		// saveIfChanged notice it. The state is sent as its enum name.
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		this.broadcastManager.sendBroadcast(intent);

		/**
		 * Call the main app if they care about status changes.
		 */
		if(statusListener != null)
		{
			statusListener.onStatusChanged(key, state);
		}
	};

	/**
	 * Broadcast Manager
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The receivers for the broadcast events.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handle the broadcast messages from the file downloader.
	 * When we receive a downloaded message we just need to pass it on
	 * to any UI handler (that was registered with another broadcast
	 * receiver).  When we get errors, we update the cached item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			/**
			 * Determine if this has anything to do with the current cache being
			 * used or not.
			 */
			String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes back the cache filename it was started with. This is how an
			// event is matched to the current cache rather than a background one.
			boolean isCurrent = (filename != null && filename.equals(currentFilename));

			/**
			 * Downloading can be reported for items in a background cache also.
			 */
			if("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isInCache(fromUri)))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Marking the item pending here makes its later DOWNLOADED, CANCELLED or ERROR
					// give back an active-download count.
					addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			/**
			 * Downloaded can also be reported for things that belong to a
			 * background cache.
			 */
			if("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					boolean sendMessages = false;
					if(isCurrent || currentCache.isInCache(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setItemFlag(fromUri, true);
						currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						/**
						 * If we need to autoplay then send a notification so the
						 * player can act on this.
						 */
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if(autoPlay)
						{
							PendingIntent pendingPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(pendingPlay != null)
							{
								try
								{
									pendingPlay.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Pending membership is tested before the item is removed from
						// pendingDownloads below, because afterwards isPending would always be
						// false and no notification cleanup would happen.
						if(isCurrent || isPending(fromUri))
						{
							sendMessages = true;
						}
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						/**
						 * If we were processing this item, then update the download
						 * state and possibly remove the notifications we have been
						 * showing.
						 */
						if(sendMessages)
						{
							// Only downloads counted here (current-file or pending ones) pay back
							// the increment from showDownloadNotification. The counter is clamped
							// at zero, and the last finisher saves changes and leaves foreground
							// mode.
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					/**
					 * If the item is *NOT* from the currently loaded cache, we need to update
					 * the related background cache, in order to record that we have the
					 * file downloaded.  This is done asynchronously by the updater service.
					 */
					if(!isCurrent)
					{
						/**
						 * Find out where we think this file is, in order to pass it along
						 * to the updater.
						 */
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						/**
						 * Set up what we need in order to make the change to the
						 * background cache.
						 */
						if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							// The item's download was started for another cache file, so that
							// file's map is updated by the updater service rather than here. An
							// item that is also in the current map gets both updates.
							Intent updaterIntent = new Intent("com.mivorio.dev657132.app931897.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
							{
								// The downloader's extras are copied first, so autoplay and its
								// PendingIntent reach the updater. The three explicit extras below
								// are written after the copy, so they override any copied values
								// with the same keys.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.mivorio.dev657132.app931897.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev657132.app931897.extra.PATH", toPath);

							/**
							 * Start the updater as a foreground service.
							 */
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			/**
			 * Handle progress.
			 */
			if("com.mivorio.dev657132.app931897.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isInCache(fromUri)))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					/**
					 * Show only the file name part of the path.
					 */
					String msg = "";
					if(toPath != null)
					{
						// Only the last path segment is shown, e.g. "/data/files/song.mp3" becomes
						// "song.mp3". Backslash is tried only when there is no '/'.
						int pos = toPath.lastIndexOf('/');
						if(pos < 0)
						{
							pos = toPath.lastIndexOf('\\');
						}
						if(pos >= 0)
						{
							msg = toPath.substring(pos + 1);
						}
						else
						{
							msg = toPath;
						}
					}
					// The builder is shared, so each update replaces the text and progress shown.
					Notification notification = getNotificationBuilder().setContentText(msg).setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Using the same id as startForeground replaces the foreground notification
					// instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			/**
			 * When we receive a cancelled then we just need to record that we
			 * cancelled this download.  Once that is done, we may need to remove
			 * notifications we were showing.
			 */
			if("com.mivorio.dev657132.app931897.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isInCache(fromUri)))
				{
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}

				/**
				 * If we were processing this item then remove the pending
				 * download flag and possibly the notifications we have
				 * been showing. A download started for another cache file
				 * is paid back too.
				 */
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || isPending(fromUri)))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			/**
			 * When we receive an error, then update the state of the item.
			 */
			if("com.mivorio.dev657132.app931897.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isInCache(fromUri)))
				{
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

					/**
					 * Some errors come with a message.
					 */
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The text is carried under EXTRA_ERROR_MESSAGE, as broadcastErrorMessage
						// does.
						errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
				}

				/**
				 * If we were processing this item then remove the pending
				 * download flag and possibly the notifications we have
				 * been showing. A download started for another cache file
				 * is paid back too.
				 */
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || isPending(fromUri)))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handle the broadcast messages from the audio cache updater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.PATH");

					/**
					 * If we need to autoplay then send a notification so the
					 * player can act on this.
					 */
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if(autoPlay)
					{
						PendingIntent pendingPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingPlay != null)
						{
							try
							{
								pendingPlay.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Only pending keys give back an active download; DOWNLOADED is broadcast
					// either way.
					if(isPending(key))
					{
						/**
						 * If we fully emptied the pending list then clean it up
						 * to save memory.
						 */
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);

						/**
						 * When the background cache updates then remove any notifications for this
						 * item.
						 */
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
				return;
			}
			/**
			 * If updating the background cache is cancelled, drop the pending
			 * download.
			 */
			if("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.KEY");
				// Keys that were never pending are ignored and nothing is broadcast.
				if(key != null && key.length() > 0 && isPending(key))
				{
					/**
					 * If we fully emptied the pending list then clean it up
					 * to save memory.
					 */
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					/**
					 * Remove notifications if necessary.
					 */
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			/**
			 * An error updating the background cache is handled the same way
			 * as the cancelled message.
			 */
			if("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					/**
					 * If we fully emptied the pending list then clean it up
					 * to save memory.
					 */
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					/**
					 * Remove notifications if necessary.
					 */
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handle the broadcast messages from the saver.  Once a save finishes,
	 * a pending load can be started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for any file other than the one last sent to the saver are ignored. A
				// newer save request therefore hides the outcome of an older one.
				if(filename != null && filename.equals(savingFilename))
				{
					// Recording the time the save started makes needsSave false until the next
					// status change moves lastChangeTime past it; a change made while the save ran
					// may be missing from the file, so it still counts.
					lastSaveTime = savingTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// savingFilename is cleared before the pending load starts, so a later save of
					// the same file is not blocked.
					savingFilename = "";

					/**
					 * Now that we saved, load the pending filename if there
					 * is one.
					 */
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						// loadCache may itself clear pendingFilename when the names match;
						// clearing it again here covers the case where loadCache skipped the
						// request because that file is already loading.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					/**
					 * Now that we are cancelled, load the pending filename if
					 * there is one.
					 */
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					/**
					 * After the error, load the pending filename if there
					 * is one.
					 */
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handle the broadcast messages from the loader.  The loader is used to read in
	 * the AudioCache file and then parse it.  When this is finished, it will inform
	 * this receiver that it is complete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				/**
				 * Did someone ask for this file?
				 */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					/**
					 * If we were trying to merge the file into the current cache,
					 * then basically instead of replacing it, we merge the contents
					 * of this file, and then we delete the whole thing.
					 */
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if(mergeAndDelete)
					{
						boolean ok = false;
						// The current file can't be merged into itself.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// The loader is expected to have registered the parsed map under this
							// name. If nothing is registered, ok stays false and no LOADED
							// broadcast is sent.
							AudioCacheMap cache = getCacheMap(filename);
							if(cache != null)
							{
								if(cache != null)
								{
									cache.mapListener = mapListener;
									cache.statusListener = cacheStatusListener;
									if(cache != currentCache && currentCache != null)
									{
										// The entries of the map in use are merged into the loaded
										// map, which then becomes current. The loaded file's
										// contents and the interim changes end up in one map.
										cache.merge(currentCache);
									}
									currentCache = cache;
									// The merged map is registered under the current filename, not
									// the merged one, so the next save writes the combined
									// contents to the current file.
									registerCacheMap(currentFilename, currentCache);
								}

								/**
								 * Now we delete the file.
								 */
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists())
								{
									/**
									 * Delete the merged file in the background.
									 */
									new FileDeleteTask((boolean deleted) ->
									                   {
									                   }).execute(path);
								}
								// The source is marked not found even when its file was already
								// gone, so mergeAndDelete never loads it again.
								markNotFound(AudioCacheService.this, filename);
								ok = true;

								/**
								 * We need to get rid of it from the cache map - if there is one.
								 */
								if(filename != null && filename.length() > 0)
								{
									if(cacheMaps != null)
									{
										// Dropping the entry under the merged file's name leaves
										// the map reachable only under the current filename.
										cacheMaps.remove(filename);
									}
								}
							}
						}
						if(ok)
						{
							// Moving the change time forward makes needsSave true, so the merged
							// result is written out by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{

						/**
						 * Only load this file if it is the one that is active.
						 */
						if(filename.equals(currentFilename))
						{

							/**
							 * Switch to this file, merging in the changes made
							 * to the current cache in the meantime.
							 */
							selectCache(filename, true);
							// Loading this file satisfies any queued request for it, so it is not
							// reloaded after the next save completes.
							if(filename.equals(pendingFilename))
							{
								pendingFilename = "";
							}
							// selectCache above merged the in-memory changes into the loaded map,
							// so the change time is advanced to get that result saved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

							/**
							 * Indicate that we loaded this file, so it won't be loaded again.
							 */
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFilename))
				{
					/**
					 * Clear the loading marker.
					 */
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if(mergeAndDelete)
				{
					// A missing merge source is remembered, so later mergeAndDelete calls skip it
					// without starting the loader.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename != null && filename.equals(loadingFilename))
				{
					/**
					 * Leave a message indicating that we were unable to load the file.
					 */
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge errors are dropped without marking the file, so a later mergeAndDelete
				// tries the same file again.
				if(mergeAndDelete)
				{
					return;
				}
				if(filename != null && filename.equals(loadingFilename))
				{
					/**
					 * Leave a message indicating that we were unable to load the file.
					 */
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		/**
		 * Start a broadcast manager, so we can listen and send.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/**
		 * Get the notification manager in order to be able to display
		 * notifications later.
		 */
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		/**
		 * Setup the notification channel.
		 */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			/**
			 * Setup user preferences for the notification channel.
			 */
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = null;
			// On Android O and later the channel must exist before startForeground can show a
			// notification on it. LOW importance keeps the notification silent.
			notificationChannel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		/**
		 * Initialize the map if needed.
		 */
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
		}

		/**
		 * Make sure we get updates on status changes.
		 */
		currentCache.statusListener = cacheStatusListener;

		/**
		 * Create our receiver, the one that handles the downloader.
		 */
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter;
			downloaderFilter = new IntentFilter("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		/**
		 * Create our receiver that handles the saver.
		 */
		if(saverReceiver == null)
		{
			IntentFilter saverFilter;
			saverFilter = new IntentFilter("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}

		/**
		 * Create our receiver that handles the loader.
		 */
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter;
			loaderFilter = new IntentFilter("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		/**
		 * Create our receiver that handles the updater.
		 */
		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter;
			updaterFilter = new IntentFilter("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each call counts one more active download and calls startForeground again with the same id,
	 * which replaces the notification.
	 */
	private void showDownloadNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action: a null action throws here. START_NOT_STICKY
		// means the system does not restart the service with a null intent.
		String action = intent.getAction();
		if(action.equals(ACTION_START))
		{
			/**
			 * Nothing to do here.
			 */
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename falls back to the current one. If both are empty,
			// startSaving ignores the request.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED, the save is skipped unless a status change came after
			// the last completed save.
			if(!onlyIfChanged || needsSave())
			{
				saveCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
			/**
			 * We don't handle this yet.
			 */
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent pendingPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoPlay, pendingPlay);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called when the service is being shutdown.
	 * We want to make sure we don't lose things, so we need to force a
	 * save.
	 */
	@Override
	public void onDestroy()
	{
		/**
		 * Don't need the broadcast anymore.
		 */
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		/**
		 * Don't need the broadcast anymore.
		 */
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename lets the final saveIfChanged below start even if another
			// save is still in flight. Its result broadcast goes unheard, because the receiver is
			// already unregistered.
			savingFilename = "";
		}

		/**
		 * Don't need the broadcast anymore.
		 */
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		/**
		 * Don't need the broadcast anymore.
		 */
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		/**
		 * If there were any changes to the cache, we need to save them before
		 * we shutdown.
		 */
		saveIfChanged();
		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.mapListener = null;
		}
		// The registry outlives the service, so none of its maps may keep calling back into it.
		if(cacheMaps != null)
		{
			for(AudioCacheMap map : cacheMaps.values())
			{
				map.statusListener = null;
				map.mapListener = null;
			}
		}
		// After this, the public accessors return their empty defaults ("" , false or
		// CacheItem.empty()).
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Save the current cache to the current filename if it changed since
	 * the last save.
	 */
	private void saveIfChanged()
	{
		// Always targets the current filename; with no filename selected, startSaving does
		// nothing.
		if(needsSave())
		{
			startSaving(currentFilename, currentCache);
		}
	}

	/**
	 * Save the cache a specific filename (whatever we are told).
	 */
	private void saveCache(String filename)
	{
		// Saves unconditionally; the change tracking is not consulted.
		startSaving(filename, currentCache);
	}

	/**
	 * Kick off a save operation of the given cache, to the given file.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		/**
		 * We only need to save if there is no save pending for this file.
		 */
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
		{
			/**
			 * The saver runs as a service and reports the result through
			 * a broadcast.
			 */
			Intent intent = new Intent(this, AudioCacheSaver.class);

			/**
			 * Make sure we have the active cache map available, so the saver
			 * can access it.
			 */
			registerCacheMap(filename, map);
			// The map was registered under this name just above, so the saver can look it up
			// through getCacheMap.
			intent.putExtra(EXTRA_FILENAME, filename);

			/**
			 * Remember what we asked to save, just so we don't ask it to save
			 * a whole bunch of times in a row.  The save occurs in a service, so
			 * it happens asynchronously, but we know we'll get a broadcast
			 * when we are done.
			 */
			savingFilename = filename;
			savingTime = System.currentTimeMillis();

			/**
			 * Start the saver as a foreground service.
			 */
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Send a command off to force the loader to load the given
	 * filename.
	 */
	final void loadCache(String filename)
	{
		/**
		 * Don't reload the same file that's currently loading.
		 */
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			// A second request for the file already loading is dropped; requests for other files
			// start a new load and replace loadingFilename.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);

			/**
			 * Need to prevent another load from starting for this same file.
			 */
			loadingFilename = filename;
			startService(intent);

			/**
			 * Can't be pending anymore, if we are loading.
			 */
			if(filename.equals(pendingFilename))
			{
				pendingFilename = "";
			}
		}
	}

	/**
	 * Register (or, with a null map, remove) the cache map for a filename.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		/**
		 * Populate the cache map for this filename.
		 */
		if(filename != null && filename.length() > 0)
		{
			// The map is static, so it is shared by every instance and outlives the service. It is
			// created lazily as a ConcurrentHashMap because saver and loader services read and
			// write it.
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null)
			{
				if(map != null)
				{
					// A null map removes the filename's entry; an empty filename is ignored.
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing is registered under it.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;

		/**
		 * Look up the cache map for this filename.
		 */
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps != null)
			{
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * fromFilename must not be null. Names marked not found, and the current filename, are
	 * skipped. The outcome arrives later as a loader broadcast carrying EXTRA_MERGE_AND_DELETE.
	 */
	public final void mergeAndDelete(String fromFilename)
	{
		/**
		 * Files that were marked as not found are skipped.
		 */
		if(fromFilename.length() > 0)
		{
			if(!isMarkedNotFound(AudioCacheService.this, fromFilename))
			{
				/**
				 * And proceed with the change now.
				 */
				if(!fromFilename.equals(currentFilename))
				{
					/**
					 * Kick off the loader with the instructions
					 * to tell it to load the filename, but
					 * then delete the source of the load
					 * after all of the items are merged into
					 * the current cache.
					 */
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, fromFilename);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Registering first keeps the outgoing map findable by getCacheMap, so switching back to this
	 * file reuses it without a reload.
	 */
	private void persistCurrent()
	{
		/**
		 * Register what we have now and save it before switching.
		 */
		registerCacheMap(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * On a hit, the registered map becomes current; with merge, the entries of the outgoing map
	 * are merged into it first. On a miss, an empty map is used (with merge, the outgoing map
	 * itself) and a load starts; the loader's LOADED later calls back with merge set, keeping any
	 * changes made in the meantime.
	 */
	private void selectCache(String filename, boolean merge)
	{
		/**
		 * Try to find the already loaded data for the file.  If there is
		 * none, start with an empty map and load the file.
		 */
		AudioCacheMap cache = getCacheMap(filename);
		if(cache == null)
		{
			/**
			 * If we didn't find one then we'll create an empty map and
			 * use it (or keep the current one, to merge), but we'll also
			 * run the loader to get the data filled in.
			 */
			if(!merge)
			{
				currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
			}
			currentCache.statusListener = cacheStatusListener;

			/**
			 * Adding the map to a list of known cache maps.
			 */
			registerCacheMap(filename, currentCache);

			/**
			 * Force a load.
			 */
			loadCache(filename);
		}
		else
		{
			/**
			 * We need to update things in case we are reloading the
			 * from disk.  If this is the case, then we need to
			 * ensure we don't lose any changes we had made in the
			 * interim.
			 */
			cache.mapListener = mapListener;
			cache.statusListener = cacheStatusListener;
			if(merge && currentCache != null && cache != currentCache)
			{
				cache.merge(currentCache);
			}
			currentCache = cache;
		}
		// The filename is switched even while a load is still running, so the loader's result
		// matches currentFilename.
		currentFilename = filename;
	}

	/**
	 * Try to change the cache filename by first looking in the global repository
	 * for an already loaded file.  If not found there, then we'll proceed and
	 * hope it is found when we get a callback.
	 */
	public final void setCacheFile(String filename)
	{
		/**
		 * If the filename is set, then we need to switch.
		 */
		if(filename.length() > 0)
		{
			// filename must not be null. With no current map, the switch goes straight to
			// selectCache without saving or merging.
			if(currentCache != null)
			{
				/**
				 * If we are already using this filename, then we don't have
				 * any changes to make.
				 */
				if(filename.equals(currentFilename))
				{
					return;
				}

				/**
				 * If we didn't have a previous filename set, then what we
				 * have so far is merged into the cache we switch to.
				 */
				if(currentFilename == null || currentFilename.length() <= 0)
				{
					// The first file chosen absorbs everything collected while no filename was
					// set.
					selectCache(filename, true);
					return;
				}

				/**
				 * We already have a filename, so make sure it remains
				 * current on-disk.
				 */
				persistCurrent();
			}
			// An already named cache was saved above, so the new file's data replaces it without a
			// merge.
			selectCache(filename, false);
		}
	}

	/**
	 * Return true if the cache changed since it was last saved.
	 */
	private boolean needsSave()
	{
		// Both values are wall-clock milliseconds. Equal values count as saved; for example, a
		// change at 1000 and a save at 1000 give false.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Return the path to the directory where files are cached.
	 *
	 * @return a String containing the directory, or an empty string if there is no cache.
	 */
	public final String getCacheDirectory()
	{
		return currentCache != null ? currentCache.getCacheDirectory() : "";
	}

	/**
	 * Return a CacheItem for the indicated key.  The key is usually some URI
	 * the cache item describes.
	 *
	 * @param key
	 *            The uri of an item we want to get details about.
	 * @return the cached item (or an empty item if there is no cache).
	 */
	public final CacheItem getItem(String key)
	{
		return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
	}

	/**
	 * Return a boolean indicating if the cache contains the given item and the
	 * file exists in cache.
	 *
	 * @param key
	 *            The uri of an item we want to test for presence in the cache.
	 * @return true if the cache contains the item and the file is found on disk.
	 */
	public final boolean isInCache(String key)
	{
		return currentCache != null ? currentCache.isInCache(key) : false;
	}

	/**
	 * Return a boolean indicating if the cache contains the given item, mainly
	 * if we've entered it previously but it may or may not be present
	 * on-disk.
	 *
	 * @param key
	 *            The uri of an item we want to test for presence.
	 * @return true if we have an entry for the item.
	 */
	public final boolean hasEntry(String key)
	{
		return currentCache != null ? currentCache.hasEntry(key) : false;
	}

	/**
	 * Set a flag on the cached item indicating if it is in there or not.
	 *
	 * @param key
	 *            The URI of an item we want to modify.
	 * @param isPresent
	 *            true if you want to say it is in there, false if you want to
	 *            say it is not.
	 */
	public final void setItemFlag(String key, boolean isPresent)
	{
		if(currentCache != null)
		{
			currentCache.setItemFlag(key, isPresent);
		}
	}

	/**
	 * Set the value on the cached item.
	 *
	 * @param key
	 *            The URI of an item we want to modify.
	 * @param value
	 *            The new value for the item.
	 */
	public final void setItemValue(String key, int value)
	{
		if(currentCache != null)
		{
			currentCache.setItemValue(key, value);
		}
	}

	/**
	 * Change the status flag on the given item.
	 *
	 * @param key
	 *            The URI of an item we want to modify.
	 * @param status
	 *            The status flag to set.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setItemStatus(key, status);
		}
	}

	/**
	 * Change the status flag on the given item and indicate which
	 * value is being changed.
	 *
	 * @param key
	 *            The URI of an item we want to modify.
	 * @param index
	 *            The position of the value to move to.
	 * @param status
	 *            The status flag to set.
	 */
	public final void setItemStatusAt(String key, int index, CacheItem.CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setItemStatusAt(key, index, status);
		}
	}

	/**
	 * Get the file path that was used to store the item in cache on disk.
	 *
	 * @param key
	 *            The URI of an item.
	 * @return filepath used for storage.
	 */
	public final String getFilePath(String key)
	{
		return currentCache != null ? currentCache.getFilePath(key) : "";
	}

	/**
	 * Return the name that would have been kept as the filename, for key we
	 * are given.
	 *
	 * @param key
	 *            The URI of an item.
	 * @return the stored name.
	 */
	public final String getStoredName(String key)
	{
		return currentCache != null ? currentCache.getStoredName(key) : "";
	}

	/**
	 * Return true if the object is queued for download, false otherwise.
	 *
	 * @param uri
	 *            The URI of the object to test.
	 * @return true if queued.
	 */
	final boolean isPending(String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Make a note that this object has been queued for download. This does not
	 * kick off the download, it merely records it in the list as a pending
	 * download.
	 *
	 * @param uri
	 *            The URI to the object we want to queue for future download.
	 */
	private void addPending(String uri)
	{
		/**
		 * Just add it to the set.
		 */
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Start a download without overwriting and without autoplay.
	 *
	 * @param fromUri
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			// Built once and reused. setOnlyAlertOnce keeps repeated progress updates from
			// alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Kick off a download.  This will NOT run inline, in order to avoid
	 * blocking the calling thread.
	 *
	 * @param fromUri
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingPlay)
	{
		/**
		 * Nothing to do if the download is already pending.
		 */
		if(isPending(fromUri))
		{
			// A pending URI returns true without a second notification or a second increment of
			// activeDownloads.
			return true;
		}
		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			/**
			 * We first have to re-check to see if the file already exists locally.  Only
			 * if the force download flag is not set will we actually check.  This first
			 * check is against the memory cache, so we don't actually hit the file
			 * system yet.
			 */
			if(!overwrite && currentCache.hasEntry(fromUri))
			{
				String toPath = currentCache.getFilePath(fromUri);
				File file = new File(toPath);
				if(file.exists())
				{
					/**
					 * The file is already downloaded, so broadcast a completion
					 * message for the item (to let the UI know we finished it
					 * before) and then return.
					 */
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
					// The already-cached path is announced with its own broadcast rather than
					// DOWNLOADED, and the status is set to READY.
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			/**
			 * Don't download if the policy forbids it.
			 */
			if(CachePolicy.isCacheAvailable())
			{
				/**
				 * Set it in the cache immediately, so the UI updates and then we
				 * can handle the download later on.
				 */
				currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

				/**
				 * Create the directories if they are missing.
				 */
				File directory = new File(currentCache.getCacheDirectory());
				directory.mkdirs();

				/**
				 * Set the path on our cache to indicate that it *WILL* be available
				 * at that path.
				 */
				String toPath = currentCache.makeFilePath(fromUri);
				// The target path is recorded before the download starts, so the map already
				// points at where the file will be.
				currentCache.setFilePath(fromUri, toPath);

				/**
				 * Create the intent to perform the download.
				 */
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev657132.app931897.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// The current filename travels with the request; the downloader echoes it back,
				// letting its broadcasts be matched in FileDownloaderReceiver.
				intent.putExtra("com.mivorio.dev657132.app931897.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if(pendingPlay != null)
				{
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingPlay);
				}

				/**
				 * Don't force a download of files that were downloaded before.
				 */
				intent.putExtra(EXTRA_OVERWRITE, false);

				/**
				 * Set the unacceptable mime types.  This is useful for detecting errors soon on
				 * (such as when we get an html page from the server but we really wanted audio).
				 */
				ArrayList<String> mimeTypes = new ArrayList<>();
				// A server that answers with an HTML page instead of audio is rejected by type,
				// without having to inspect the content.
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev657132.app931897.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				/**
				 * Kick off the file download now, in a service. Only a download that really
				 * starts goes to the foreground and counts in activeDownloads, which its end
				 * pays back.
				 */
				Notification notification = getNotificationBuilder().setContentText("").build();
				showDownloadNotification(notification);
				startService(intent);

				/**
				 * Remember that this item got queued for download.
				 */
				addPending(fromUri);
				// The URI is also added on the downloader's DOWNLOADING broadcast; being a set, a
				// second add has no effect.
				return true;
			}
		}
		// Returns false when there is no cache, the URI is null or empty, or CachePolicy forbids
		// caching.
		return false;
	}

	public final void cancelDownload(String uri)
	{
		/**
		 * If we have a cache, and we are either queued or actively downloading
		 * something, then we can proceed to cancel it.
		 */
		if(currentCache != null && uri != null && uri.length() > 0)
		{
			// Only queued or downloading items are cancelled; the result comes back as the
			// downloader's CANCELLED broadcast.
			CacheItem.CacheState status = currentCache.getStatus(uri);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				/**
				 * Ask the downloader to cancel it.
				 */
				Intent intent = new Intent("com.mivorio.dev657132.app931897.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev657132.app931897.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Delete the cached file for the key.  The file itself is deleted in
	 * the background.
	 *
	 * @param key
	 *            the key.
	 */
	public final boolean deleteCached(String key)
	{
		/**
		 * If we have a cache and a url, then we can proceed with deleting it.
		 */
		if(currentCache != null && key != null && key.length() > 0)
		{
			// Deletion is refused when CachePolicy says caching is unavailable.
			if(CachePolicy.isCacheAvailable())
			{
				/**
				 * Only delete files that are cached.
				 */
				if(currentCache.hasEntry(key))
				{
					/**
					 * Lookup the *FULL* path so we can delete the file.
					 */
					final String path = currentCache.getFilePath(key);
					// An entry with no stored path is left unchanged, yet the call still returns
					// true.
					if(path != null && path.length() > 0)
					{
						/**
						 * If it does not exist, then no point to delete, but if so we
						 * need to delete it in the background.
						 */
						File file = new File(path);
						if(file.exists())
						{
							// Deletion runs in FileDeleteTask; its callback updates the map and
							// broadcasts the outcome.
							new FileDeleteTask((boolean deleted) ->
							                   {
								                   if(deleted)
								                   {
									                   /**
									                    * When the file is removed, we need to
									                    * remove it from the map as well.
									                    */
									                   currentCache.setItemFlag(key, false);
									                   currentCache.setItemStatus(key, CacheItem.CacheState.READY);
									                   broadcastDeleted(key, path);
								                   }
								                   else
								                   {
									                   broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								                   }
							                   }).execute(path);
						}
						else
						{
							/**
							 * If there is no file, then we'll just remove it from memory.
							 */
							currentCache.setItemFlag(key, false);
							// The entry is kept with its flag cleared and status READY; it is not
							// removed from the map.
							currentCache.setItemStatus(key, CacheItem.CacheState.READY);
						}
					}
					// Returns true as soon as an entry exists, even though the file deletion runs
					// later and may fail. A failure is reported only through BROADCAST_ERROR.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Send out broadcast notification with an error message.
	 */
	final void broadcastErrorMessage(String key, String error)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
		// The first argument is sent as EXTRA_FILE, the message as EXTRA_ERROR_MESSAGE.
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send out broadcast notification on an error.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error not tied to any file.
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send out broadcast notification on the download.
	 *
	 * @param fromUri
	 * @param toPath
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send out broadcast notification on the loaded cache.
	 *
	 * @param filename
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send out broadcast notification on the cancelled operation.
	 *
	 * @param filename
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send out broadcast notification on the deleting operation.
	 *
	 * @param fromUri
	 * @param toPath
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The object is in the cache.
	 *
	 * @param fromUri
	 * @param toPath
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Record that this file could not be found on disk.
	 *
	 * @param context
	 *            An active context that can be used to get to stored
	 *            preferences.
	 * @param filename
	 *            The name of the file to record.
	 */
	private static void markNotFound(Context context, String filename)
	{
		/**
		 * Do not do anything if we are asked to record a filename that
		 * is null or blank, or if we can't get to the preferences file.
		 */
		if(filename != null && filename.length() > 0)
		{
			// Entries persist across restarts. Only true is ever written, and apply()
			// writes them in the background.
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(pref != null)
			{
				/**
				 * Create an editor that we can use to update the entry.
				 */
				SharedPreferences.Editor editor = pref.edit();
				if(editor != null)
				{
					/**
					 * Remember what we are looking for.
					 */
					editor.putBoolean("notfound_" + filename, true);

					/**
					 * And commit now in the background.
					 */
					editor.apply();
				}
			}
		}
	}

	/**
	 * Test to see if this file has been marked as not found.  If it has not, then
	 * the method returns false.  Otherwise it returns true.
	 *
	 * @param context
	 *            An active context that can be used to get to stored
	 *            preferences.
	 * @param filename
	 *            The name of the file to test.
	 * @return true if the file has been marked not-found.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean marked = false;

		/**
		 * Do not do anything if we are asked to test a filename that
		 * is null or blank, or if we can't get to the preferences file.
		 */
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(pref != null)
			{
				// Any file never marked reads as false.
				marked = pref.getBoolean("notfound_" + filename, false);
			}
		}
		return marked;
	}
}
