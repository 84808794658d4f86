/*
 * Keeps a per-URI audio cache store and coordinates three helper services: a file downloader, a
 * saver that writes the store to a file and a loader that reads it back. Each AudioCacheStore call
 * is forwarded to the inner store. Work arrives as intents in onStartCommand. Results come back as
 * broadcasts to the three inner receivers registered in onCreate, which update the store and
 * rebroadcast under AudioCache actions. The saving/loading flags and their file names block
 * duplicate requests, and pendingLoadFileName holds back a load of a file that is still being
 * saved. onDestroy unregisters the receivers, saves to the last loaded file and drops the store.
 */
package com.evlazo.yosi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evlazo.yosi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the file the current store was loaded from. It stays empty until a LOADED reply
     * arrives, and onDestroy saves back to it, so an empty value means no save happens there.
     */
    String loadedFileName = "";
    /**
     * A load that is waiting for a save of the same file to finish. An empty string means no load
     * is waiting.
     */
    String pendingLoadFileName = "";
    /**
     * Every delegate method reads and writes this store. It is replaced by the loaded store on
     * LOADED and set to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    
    private final Handler handler = new Handler();
    
    /**
     * Optional outside listener, called after each STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The flag and the file name together identify the save in flight. Saver replies naming any
     * other file are ignored.
     */
    private boolean saving;
    private String savingFileName;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The loader's counterpart of saving/savingFileName. Loader replies are matched against
     * loadingFileName.
     */
    private boolean loading;
    private String loadingFileName;
    
    public AudioCacheService()
    {
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it. Earlier versions use the two-argument form, which has no
     * such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each delegate forwards to the store while it exists. After onDestroy has nulled it, each
     * returns a neutral default: an empty item, an empty string, false or CacheState.NONE.
     */
    @Override
    public final CacheItem getItem(final String fileName)
    {
        return (cache != null)? cache.getItem(fileName) : CacheItem.empty();
    }
    
    @Override
    public final String getCacheDirectory()
    {
        return (cache != null)? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fileName, final int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setStatus(final String fileName, final int progress, CacheState state)
    {
        if (cache != null)
        {
            cache.setStatus(fileName, progress, state);
        }
    }

    @Override
    public final void setStatus(final String fileName, CacheState state)
    {
        if (cache != null)
        {
            cache.setStatus(fileName, state);
        }
    }

    @Override
    public final void setFilePath(final String fileName, String filePath)
    {
        if (cache != null)
        {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setDownloaded(final String fileName, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final void setPlaybackPosition(final String fileName, final int playbackPosition)
    {
        if (cache != null)
        {
            cache.setPlaybackPosition(fileName, playbackPosition);
        }
    }

    @Override
    public final boolean hasItem(final String fileName)
    {
        return (cache != null)? cache.hasItem(fileName) : false;
    } 
    
    @Override
    public final boolean isCached(final String fileName)
    {
        return (cache != null)? cache.isCached(fileName) : false;
    } 
    
    @Override
    public final CacheState getStatus(final String fileName)
    {
        return (cache != null)? cache.getStatus(fileName) : CacheState.NONE;
    } 

    @Override
    public final String getFilePath(final String fileName)
    {
        return (cache != null)? cache.getFilePath(fileName) : "";
    } 

    @Override
    public final String getTempPath(final String fileName)
    {
        return (cache != null)? cache.getTempPath(fileName) : "";
    } 

    @Override
    public final String generateFileName(final String fileName)
    {
        return (cache != null)? cache.generateFileName(fileName) : "";
    } 
    
    /**
     * Returns true when the file is already on disk (READY plus an ALREADY_IN_CACHE broadcast) or
     * when a download was handed to FileDownloader. It returns false for a null or empty URI, a
     * missing store, or an uncached item with no network.
     */
    public final boolean startDownload(final String fromUri, 
                                       boolean overwrite,
                                       boolean autoPlay)
    {
        boolean result = false;
        if ((cache != null) 
            && (fromUri != null)
            && (fromUri.length() > 0)
            )
        {
            boolean alreadyInCache = false;
            // With overwrite set, the on-disk check is skipped, so even a cached item is fetched
            // again.
            if (!overwrite && cache.isCached(fromUri))
            {
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                // The store may report an item as cached while its file is gone. In that case
                // alreadyInCache stays false and the download branch below runs.
                alreadyInCache = file.exists();
                if (alreadyInCache)
                {
                    // The status is set before the broadcast, so a receiver that queries the store
                    // sees READY.
                    cache.setStatus(fromUri, CacheState.READY); 
                    
                    //Broadcast Status to User
                    final Intent intent = new Intent();
                    intent.setAction("com.evlazo.yosi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evlazo.yosi.extra.TO_PATH", toPath);
                    intent.putExtra("com.evlazo.yosi.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);

                    result = true;
                }
            }

            // Example: overwrite=false, the item is cached and the file exists. alreadyInCache is
            // true, this block is skipped, and the result is true. If the file was deleted, the
            // same call queues a new download, provided the network is up.
            if (!alreadyInCache && NetworkUtils.isAvailable())
            {
                // The downloader's replies are acted on only for URIs for which the store's
                // hasItem is true.
                cache.setStatus(fromUri, CacheState.QUEUED);

                File dir = new File(cache.getCacheDirectory());
                // The result of mkdirs is not checked. An existing directory simply returns false.
                dir.mkdirs();

                // A new file name is generated for every download and stored as the item's path.
                // TO_PATH is then read back from the store, so the downloader writes to the stored
                // value.
                String toPath = cache.generateFileName(fromUri);
                cache.setFilePath(fromUri, toPath);

                //Start Download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
                intent.putExtra("com.evlazo.yosi.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.evlazo.yosi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evlazo.yosi.extra.AUTOPLAY", autoPlay);
                // The downloader always gets OVERWRITE false. The overwrite parameter only decides
                // whether the cache check above runs.
                intent.putExtra("com.evlazo.yosi.extra.OVERWRITE", false);

                ArrayList<String> unSupportedMimeTypes = new ArrayList<>();
                unSupportedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.evlazo.yosi.extra.UNACCEPTABLE_MIME_TYPES", unSupportedMimeTypes);

                startService(intent);

                result = true;
            }
        }
        return result;
    }
    
    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE extra. It is used when a failure has
     * no message or file of its own.
     */
    final void notifyError()
    {
        //Broadcast Status to User
        Intent intent = new Intent();
        intent.setAction("com.evlazo.yosi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlazo.yosi.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    /**
     * The status is sent as the enum constant's name, for example "DOWNLOADED", so a receiver can
     * turn it back with CacheState.valueOf.
     */
    final void notifyStatusChange(final String fileName, CacheState status)
    {
        //Broadcast Status to User
        Intent intent = new Intent();
        intent.setAction("com.evlazo.yosi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlazo.yosi.extra.STATUS", status.name());
        intent.putExtra("com.evlazo.yosi.extra.FILE", fileName);
        sendBroadcast(intent);     
    }
    
    /**
     * Does nothing for a null or empty name, a missing store, or a name that already has a save
     * running. A different name starts another save and replaces savingFileName, so only the
     * newest save's reply clears the flag. The cast means the store must be an AudioCacheMap when
     * a save starts.
     */
    final void saveCache(String cacheName)
    {
        if ((cacheName != null) 
            && (cacheName.length() > 0)
            && (cache != null)
            && !cacheName.equals(savingFileName)
            )
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.evlazo.yosi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.evlazo.yosi.extra.FILENAME", cacheName);

            // The flags are set before the saver starts, so its reply can be matched to this
            // request.
            saving = true;
            savingFileName = cacheName;

            startService(intent);
        }
    }
    
    /**
     * Example: a save of "a.dat" is running and loadCache("a.dat") is called. pendingLoadFileName
     * becomes "a.dat" and no loader starts. When the saver replies, saving is cleared and
     * loadCache("a.dat") runs again, this time passing the second branch. A repeat load of the
     * name already loading is ignored.
     */
    final void loadCache(String cacheName)
    {
        // A load of the file that a save is still writing waits for the saver's reply, which
        // starts it.
        if (saving && (cacheName != null) && cacheName.equals(savingFileName))
        {
            pendingLoadFileName = cacheName;
        }
        else if ((cacheName != null) 
            && (cacheName.length() > 0)
            && (cache != null)
            && !cacheName.equals(loadingFileName)
            )
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evlazo.yosi.extra.FILENAME", cacheName);

            loading = true;
            loadingFileName = cacheName;
            
            startService(intent);
            
            // If this call is the held-back load being started, the pending slot is cleared so it
            // is not started a second time.
            if (cacheName.equals(pendingLoadFileName))
            {
                pendingLoadFileName = "";
            }
        }
    }
    
    /**
     * Returns true whenever the network is up and the item is cached, even when the path is empty
     * or the file is already gone. The asynchronous delete reports its outcome later through a
     * DELETED or ERROR broadcast, not through this return value.
     */
    public final boolean deleteCache(final String fromUri)
    {
        boolean result = false;  
        if ((cache != null) 
            && (fromUri != null)
            && (fromUri.length() > 0)
            )
        {
            if (NetworkUtils.isAvailable()
                    && cache.isCached(fromUri))
            {
                final String cachePath = cache.getFilePath(fromUri);
                if ((cachePath != null) && (cachePath.length() > 0))
                {
                    File file = new File(cachePath);
                    if (file.exists())
                    {        
                        // The file is deleted through FileDeleteTask with cachePath as its
                        // argument. Its callback receives only success or failure.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onComplete(boolean success)
                            {
                                if (success)
                                {
                                    // After a delete the item stays in the store as not downloaded
                                    // but READY, so it can be fetched again. The service's own
                                    // calls are used, as the cache is null once it is destroyed.
                                    setDownloaded(fromUri, false);
                                    setStatus(fromUri, CacheState.READY);
                                    
                                    //Broadcast Status to User
                                    Intent intent = new Intent();
                                    intent.setAction("com.evlazo.yosi.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.evlazo.yosi.extra.TO_PATH", cachePath);
                                    sendBroadcast(intent);
                                }
                                else
                                {
                                    // The error text comes from the unable_to_delete_file string
                                    // resource, formatted with the path that could not be deleted.
                                    String errorMessage = getString(R.string.unable_to_delete_file, cachePath);
                                    
                                    //Broadcast Failed Status to User
                                    Intent intent = new Intent();
                                    intent.setAction("com.evlazo.yosi.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.evlazo.yosi.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.evlazo.yosi.extra.FILE", fromUri);
                                    sendBroadcast(intent);
                                }
                            }
                        }).execute(cachePath);
                    }
                    else
                    {
                        // The file is already missing, so the store gets the same state as after a
                        // successful delete, but no DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Used by both the saver and loader receivers. It carries only the file name of the cancelled
     * save or load.
     */
    final void notifyCancelled(final String cacheFileName)
    {
        //Broadcast Cancelled Status to User
        Intent intent = new Intent();
        intent.setAction("com.evlazo.yosi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlazo.yosi.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Replaces a null store or the shared AudioCacheMap.EMPTY with a new map before the listener
     * is attached. Each receiver is created and registered only if its field is null, and the
     * matching saving or loading state is reset when it is registered.
     */
    @Override
    public void onCreate()
    {
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap();
        }
        
        // This listener sends STATUS_CHANGE first and then calls the outside listener. Any
        // replacement store needs the same listener attached again, which the LOADED handler does.
        cache.setListener(new AudioCacheStore.CacheListener()
        {
            @Override
            public final void onStatusChanged(final String fileName, final CacheState status)
            {
                notifyStatusChange(fileName, status);

                if (listener != null)
                {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        
        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evlazo.yosi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evlazo.yosi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evlazo.yosi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evlazo.yosi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evlazo.yosi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evlazo.yosi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evlazo.yosi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evlazo.yosi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evlazo.yosi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evlazo.yosi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }        
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }    
    
    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME is
     * missing or empty. START_NOT_STICKY means Android does not recreate the service after killing
     * it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction(); 

        if (action.equals("com.evlazo.yosi.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.evlazo.yosi.AudioCache.action.SAVE_CACHE"))
        {
            String cacheName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
            if ((cacheName == null) || (cacheName.length() == 0))
            {
                cacheName = "com.evlazo.yosi_cache.dat";
            }
            saveCache(cacheName);
        }
        else if (action.equals("com.evlazo.yosi.AudioCache.action.LOAD_CACHE"))
        {
            String cacheName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
            if ((cacheName == null) || (cacheName.length() == 0))
            {
                cacheName = "com.evlazo.yosi_cache.dat";
            }
            loadCache(cacheName);
        }
        else if (action.equals("com.evlazo.yosi.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.evlazo.yosi.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evlazo.yosi.extra.OVERWRITE", false);
            boolean autoPlay  = intent.getBooleanExtra("com.evlazo.yosi.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoPlay);
        }
        else if (action.equals("com.evlazo.yosi.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");          
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }
    
    /**
     * The receivers are unregistered first, so no reply can arrive after the store is nulled.
     * Clearing savingFileName here also keeps an earlier in-flight save of the same name from
     * blocking the final saveCache. The save must run before cache is set to null, because
     * saveCache does nothing without a store.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);
        
        if (cache != null)
        {
            // The store is left with no listener, so nothing it does later calls back into this
            // service.
            cache.setListener(null);
        }
        
        cache = null;
    }
    
    /**
     * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. Each branch
     * ignores an empty URI and any URI the store's hasItem does not report.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evlazo.yosi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
                if ((fromUri != null) 
                    && (fromUri.length() > 0)
                    )
                {
                    if (cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.evlazo.yosi.extra.TO_PATH");

                        // The TO_PATH forwarded here is the value the downloader reported, not a
                        // value read from the store.
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);

                        //Broadcast Status to User
                        final Intent progressIntent = new Intent();
                        progressIntent.setAction("com.evlazo.yosi.AudioCache.broadcast.DOWNLOADING");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
                        progressIntent.putExtra("com.evlazo.yosi.extra.TO_PATH", toPath);
                        sendBroadcast(progressIntent);
                    }
                }
            }

            if ("com.evlazo.yosi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
                if ((fromUri != null) 
                    && (fromUri.length() > 0)
                    )
                {
                    if (cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.evlazo.yosi.extra.TO_PATH");

                        // The downloaded flag is set before the status, so anything reacting to
                        // DOWNLOADED finds the flag already true. AUTOPLAY is passed through
                        // unchanged from the original download request.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.evlazo.yosi.extra.AUTOPLAY", false);

                        //Broadcast Status to User
                        final Intent outIntent = new Intent();
                        outIntent.setAction("com.evlazo.yosi.AudioCache.broadcast.DOWNLOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.evlazo.yosi.extra.TO_PATH", toPath);
                        outIntent.putExtra("com.evlazo.yosi.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(outIntent);
                    }
                }
            }
            else if ("com.evlazo.yosi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
                if ((fromUri != null) 
                    && (fromUri.length() > 0)
                    )
                {
                    if (cache.hasItem(fromUri))
                    {
                        // A cancelled download only updates the store's status. This branch sends
                        // no AudioCache broadcast of its own.
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.evlazo.yosi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
                if ((fromUri != null) 
                    && (fromUri.length() > 0)
                    )
                {
                    if (cache.hasItem(fromUri))
                    {
                        // The downloader's ERROR_MESSAGE is forwarded when it is non-empty.
                        // Otherwise notifyError sends the generic error with an empty FILE.
                        cache.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.evlazo.yosi.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            //Broadcast Error to User
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.evlazo.yosi.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.evlazo.yosi.extra.ERROR_MESSAGE", errorMessage);
                            outIntent.putExtra("com.evlazo.yosi.extra.FILE", fromUri);
                            sendBroadcast(outIntent);  
                        }
                        else
                        {
                            notifyError();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Acts only on replies whose FILENAME equals savingFileName, so replies from a superseded save
     * are dropped. Saved, cancelled and failed saves each clear the saving state and then start
     * any load that was waiting, since the file is no longer being written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evlazo.yosi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(savingFileName)
                    )
                {
                    //Broadcast Saved Status to User
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.evlazo.yosi.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.evlazo.yosi.extra.FILENAME", fileName);
                    sendBroadcast(outIntent);  

                    // The flag must be cleared before the waiting load starts. While saving is
                    // true and the names match, loadCache would just hold the load back again.
                    saving = false;
                    savingFileName = "";
                    
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.evlazo.yosi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(savingFileName)
                    )
                {
                    notifyCancelled(fileName);

                    saving = false;
                    savingFileName = "";
                    
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.evlazo.yosi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(savingFileName)
                    )
                {
                    // The generic error carries an empty FILE, so listeners cannot tell from it
                    // which save failed.
                    notifyError();

                    saving = false;
                    savingFileName = "";
                    
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Acts only on replies whose FILENAME equals loadingFileName. A cancelled or failed load
     * leaves the current store untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evlazo.yosi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(loadingFileName)
                    )
                {
                    loadedFileName = fileName;
                    // The loaded store replaces the old one entirely. loadedFileName is recorded
                    // first, so onDestroy saves back to the same file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.evlazo.yosi.extra.AUDIO_CACHE");
                    
                    if (fileName.equals(pendingLoadFileName))
                    {
                        pendingLoadFileName = "";
                    }
                    
                    // The new store does not carry this service's listener, so it is attached
                    // here. Without it, status changes would produce no STATUS_CHANGE broadcasts
                    // and no outside callbacks.
                    cache.setListener(new AudioCacheStore.CacheListener()
                    {
                        @Override
                        public final void onStatusChanged(final String fileName, final CacheState status)
                        {
                            notifyStatusChange(fileName, status);

                            if (listener != null)
                            {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    //Broadcast Loaded Status to User
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.evlazo.yosi.AudioCache.broadcast.LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.evlazo.yosi.extra.FILENAME", fileName);
                    sendBroadcast(outIntent);  

                    // Clearing the load state after the broadcast lets the same file be loaded
                    // again later.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.evlazo.yosi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(loadingFileName)
                    )
                {
                    notifyCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.evlazo.yosi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
                if ((fileName != null) 
                    && fileName.equals(loadingFileName)
                    )
                {
                    notifyError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
