/*
 * Wraps the app's default shared preferences behind one process-wide instance, which is built from
 * the first context passed in. The typed put methods write through one shared editor and save only
 * when commit is true, so writes made without commit stay pending until a later committing call.
 * The getters read directly from the preferences, so they do not see pending edits, and they
 * return the caller's default when the editor is missing or an exception is thrown.
 */
package tw.com.garrazo.youtube.player.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tw.com.garrazo.youtube.player.util.LogUtil;

public class PrefManager
{
	private static PrefManager ourInstance = null;
	
	/**
	 * Later calls ignore their context; the first call decides which preferences are used.
	 */
	public static PrefManager getInstance(Context context)
	{
		if (ourInstance == null)
		{
			ourInstance = new PrefManager(context);
		}
		
		return ourInstance;
	}
	
	private SharedPreferences sharedPreferences = null;
	/**
	 * One editor is reused for every write, so pending changes from different callers end up in
	 * the same batch.
	 */
	private SharedPreferences.Editor settingsEditor = null;
	
	public PrefManager(Context context)
	{
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		settingsEditor = sharedPreferences.edit();
	}
	
	public void clearPreference()
	{
		// The clear is committed at once, together with any edits already pending in the shared
		// editor.
		settingsEditor.clear();
		settingsEditor.commit();
	}
	
	public boolean put(String entry, String value, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.putString(entry.toString(), value);
		// The result is commit's own success flag only when committing; otherwise true means only
		// that the value was queued.
		if (commit)
			return settingsEditor.commit();
		
		return true;
	}
	
	public boolean put(String entry, int value, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.putInt(entry.toString(), value);
		if (commit)
			return settingsEditor.commit();
		
		return true;
	}
	
	public boolean put(String entry, boolean value, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.putBoolean(entry.toString(), value);
		if (commit)
			return settingsEditor.commit();
		
		return true;
	}
	
	public boolean put(String entry, float value, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.putFloat(entry.toString(), value);
		if (commit)
			return settingsEditor.commit();
		
		return true;
	}
	
	/**
	 * This method has its own name because a long passed to put would widen to the float overload.
	 */
	public boolean putLong(String entry, long value, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.putLong(entry.toString(), value);
		if (commit)
			return settingsEditor.commit();
		
		return true;
	}
	
	/**
	 * Removes a preference entry from the settings
	 */
	public boolean remove(String key, boolean commit)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return false;
		}
		settingsEditor.remove(key);
		if (commit)
			return settingsEditor.commit();

		return true;
	}
	
	public String getString(String entry, String defaultValue)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return defaultValue;
		}
		try
		{
			// getString throws ClassCastException when the key holds another type; the catch turns
			// that into the default.
			return sharedPreferences.getString(entry.toString(), defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return defaultValue;
	}
	
	public int getInt(String entry, int defaultValue)
	{

		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return defaultValue;
		}
		try
		{
			// As with getString, a value of another type under this key gives the default instead
			// of throwing.
			return sharedPreferences.getInt(entry.toString(), defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultValue;

	}
	
	public long getLong(String entry, long defaultValue)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return defaultValue;
		}
		try
		{
			return sharedPreferences.getLong(entry.toString(), defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultValue;

	}
	
	public float getFloat(String entry, float defaultValue)
	{

		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return defaultValue;
		}
		try
		{
			return sharedPreferences.getFloat(entry.toString(), defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	public boolean getBoolean(String entry, boolean defaultValue)
	{
		if (settingsEditor == null)
		{
			LogUtil.e("Settings are null");
			return defaultValue;
		}
		try
		{
			return sharedPreferences.getBoolean(entry.toString(), defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultValue;
	}
}
