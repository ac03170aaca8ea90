/*
 * Static helpers for the UI layer: choosing the Flurry key for the configured release, reporting
 * exceptions to Logcat and Flurry, checking for a network, locating and creating the recordings
 * folder, playing short sounds, and awarding post-count badges. Shared state lives in lazily
 * created static fields: the connectivity manager, the hashes of errors already reported and the
 * cached key. A reflectively found Method is resolved once in the static initializer. Both public
 * logException overloads feed the private one, which sends each distinct error to Flurry only
 * once.
 */
package com.misalor.voiceshare.view.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.misalor.voiceshare.Config;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.data.BadgeStore;
import com.misalor.voiceshare.domain.Badge;
import com.misalor.voiceshare.view.SettingsActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class UIHelper
{
    private static final String RECORDINGS_FOLDER_NAME = "/VoiceShare";

    private static final String TAG = UIHelper.class.getSimpleName();
    /**
     * Config.RELEASE must be one of these four keys, since getFlurryApiKey unboxes the looked-up
     * resource id.
     */
    private static final Hashtable<Config.Release, Integer> FLURRY_KEY_RESOURCES = new Hashtable<Config.Release, Integer>()
    {
        private static final long serialVersionUID = 1L;
        {
            put(Config.Release.TEST, R.string.flurry_api_key_test);
            put(Config.Release.GOOGLE_MARKET, R.string.flurry_api_key_google);
            put(Config.Release.AMAZON, R.string.flurry_api_key_amazon);
            put(Config.Release.VERIZON, R.string.flurry_api_key_verizon);
        }
    };

    private static ConnectivityManager connectivityManager;
    private static List<Integer> errorHashes;
    private static String flurryApiKey = null;

    /**
     * Null when the platform's Context lacks this method; getRecordingsFolder checks for that.
     */
    public static Method getExternalFilesDir;

    /**
     * Reflection lets this class load on API levels without getExternalFilesDir. The lookup runs
     * once, when the class is loaded.
     */
    static
    {
        try
        {
            @SuppressWarnings("rawtypes")
            Class[] partypes = new Class[1];
            partypes[0] = String.class;
            getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", partypes);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, "getExternalFilesDir isn't available in this devices api");
        }
    }

    /**
     * The first call resolves and caches the key. Later calls return the cached value and ignore
     * ctx.
     */
    public static synchronized String getFlurryApiKey(Context ctx)
    {
        if(flurryApiKey == null)
        {
            flurryApiKey = ctx.getString(FLURRY_KEY_RESOURCES.get(Config.RELEASE));
            Log.i(TAG, "Using flurry key for release " + Config.RELEASE);
        }

        return flurryApiKey;
    }

    private static String getExceptionStackTrace(Throwable thr)
    {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace writes the whole chain, including causes, into the string buffer.
        thr.printStackTrace(printWriter);
        return result.toString();
    }

    private static synchronized List<Integer> getErrorHashes()
    {
        if(errorHashes == null)
        {
            errorHashes = new ArrayList<Integer>();
        }
        return errorHashes;
    }

    private static void logException(String name, String stack, String tag)
    {
        // The sum acts as a fingerprint of name, stack and tag. For example, the same exception
        // thrown twice from the same place with the same tag reaches Logcat both times but Flurry
        // only once per process.
        int hc = name.hashCode() + stack.hashCode() + tag.hashCode();
        List<Integer> hashes = getErrorHashes();
        if(!hashes.contains(hc))
        {
            FlurryAgent.onError(name, stack, tag);
            hashes.add(hc);
        }
    }

    public static void logException(Throwable thr, String tag)
    {
        String name = thr.toString();
        String stackTrace = getExceptionStackTrace(thr);

        Log.e(tag, name);
        Log.e(tag, stackTrace);

        logException(name, stackTrace, tag);
    }

    public static void logException(String msg, String tag)
    {
        // reports the message as an error even though nothing was thrown
        Log.e(tag, msg);

        // The message serves as both name and stack, so de-duplication depends only on the message
        // and tag.
        logException(msg, msg, tag);
    }

    public static boolean isConnectedToInternet(Context ctx)
    {
        if(connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts as connected; a null NetworkInfo means there is none.
        return activeNetworkInfo != null;
    }


    public static File getRecordingsFolder(Context ctx)
    {
        File path = null;

        if(getExternalFilesDir != null)
        {
            Object[] arglist = new Object[1];
            // A null type argument asks for the root of the app's external files directory rather
            // than a typed subfolder.
            arglist[0] = null;
            try
            {
                path = (File)getExternalFilesDir.invoke(ctx, arglist);
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }

        // The fallback builds the conventional app-specific path by hand. It is used when the
        // method is unavailable, when the call failed, or when it returned null.
        if(path == null)
        {
            String packageName = ctx.getPackageName();
            File externalPath = Environment.getExternalStorageDirectory();
            path = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
        }

        File f = new File(path + RECORDINGS_FOLDER_NAME);

        // Short-circuiting keeps an existing folder. Otherwise it tries mkdir, then mkdirs to
        // create missing parents. If all fail the method returns null, so callers must handle
        // null.
        if(!f.exists() && !f.mkdir() && !f.mkdirs())
        {
            f = null;
        }

        return f;
    }

    public static void showPremiumUnlockMessage(Context ctx)
    {
        Toast.makeText(ctx, R.string.premium_unlock_message, Toast.LENGTH_SHORT).show();
    }

    public static void playSound(Context ctx, int soundResourceId)
    {
        try
        {
            // create returns null if the sound cannot be prepared. The completion listener
            // releases each player once its sound ends.
            MediaPlayer player = MediaPlayer.create(ctx, soundResourceId);
            if(player != null)
            {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
                player.start();
            }
        }
        catch(Throwable thr)
        {
            Log.e(TAG, thr.getMessage(), thr);
        }
    }

    public static void checkForNewBadge(Context ctx)
    {
        // check for new badge and handle accordingly
        Log.i(TAG, "Checking for new Badge");
        // Each call counts one more post. The badge store returns a badge only for a count that
        // unlocks one; otherwise it returns null.
        int count = DataProvider.getInstance(ctx).incrementNumberOfPosts();
        Badge b = BadgeStore.getInstance(ctx).getBadgeForPostCount(count);
        if(b != null)
        {
            // new badge was unlocked -> show a toast notification
            Toast.makeText(ctx, b.getPrompt(), Toast.LENGTH_SHORT).show();

            // log flurry event
            final String badgeNameParam = ctx.getString(R.string.flurry_event_badge_unluck_badge);
            final String badgeName = b.getName();

            String badgeEvent = ctx.getString(R.string.flurry_event_badge_unluck);
            // The parameter name and value are copied into final locals so this anonymous map
            // initializer can capture them.
            FlurryAgent.onEvent(badgeEvent, new HashMap<String, String>()
                    {
                private static final long serialVersionUID = 1L;

                {
                    put(badgeNameParam, badgeName);
                }
            });

            Intent settingsIntent = new Intent(ctx, SettingsActivity.class);
            ctx.startActivity(settingsIntent);
        }
    }
}
