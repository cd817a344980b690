/*
 * Keeps the app's persistent configuration: a lazily created singleton loads a list of server
 * entries, each with its design files, plus app-wide values from one SharedPreferences store named
 * MobileTogetherSettings. ServerEntry and DesignFile are in-memory records whose fields map to
 * prefixed preference keys such as Server_0_File_1_Path. Larger per-design data (thumbnail,
 * persistent XML and settings JSON, design content) lives as files under the files directory in
 * Server_<n>/Design_<m>/. Edits are made on the objects and reach storage only when saveSettings
 * runs, which clears and rewrites the whole store. Loading needs MobileTogetherActivityBase's
 * static application context, borrowed from an activity when unset.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AppSettings
{
	/**
	 * Value overrideState must equal for isOverrideActive to report true.
	 */
	final static int ONE_FLAG = 1;

	/**
	 * Incremented by saveSettings only when called with countChange true, so callers can compare
	 * snapshots of it to notice that settings were written.
	 */
	private static int changeCount;
	private static AppSettings instance;	// singleton
	public static final int DEFAULT_DENSITY = 96;
	/**
	 * -1 means the thumbnail size has not been computed yet; getScaledDensityPx fills it on first
	 * use with a context.
	 */
	private static int cachedDensityPx = -1;
	private static boolean logSettings;
	/**
	 * Starts at -1, so the override reads as inactive until the field is set to ONE_FLAG.
	 */
	private static int overrideState = -1;

	/**
	 * Private so instances come from getInstance, which runs the load exactly once per created
	 * instance.
	 */
	private AppSettings()
	{
		loadSettings();
	}

	public static boolean isOverrideActive()
	{
		return overrideState == ONE_FLAG;
	}

	/**
	 * The developer server list is read from a fixed file name in the public Downloads folder,
	 * which is why loadDevServers checks media read permission first.
	 */
	private static String getDevServersXmlPath()
	{
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return dir.getAbsolutePath() + File.separator + "JalnolixDevServers.xml";
	}

	/**
	 * Ends with a separator so callers can append names directly, e.g. getDataDir appends
	 * "Server_3/" to it.
	 */
	static String getFilesDirPath()
	{
		return MobileTogetherActivityBase.s_m_oApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
	}

	/**
	 * Synchronized so two threads cannot both see null and load twice. After reinitialize sets
	 * instance to null, the next call builds a fresh instance and rereads the preferences.
	 */
	static synchronized AppSettings getInstance()
	{
		if(instance == null)
		{
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * Replaces the singleton as given, without running loadSettings on it.
	 */
	static void setInstance(AppSettings settings)
	{
		instance = settings;
	}

	/**
	 * Fills the fields from preferences, creates a default server on first start, migrates older
	 * stored data, and saves when anything was created or changed. If no context can be found it
	 * returns early with an empty server list and no current server.
	 */
	private void loadSettings()
	{
		// Records that the context was borrowed from an activity, so it is put back to null after
		// loading and the static field keeps its earlier state.
		boolean temporaryContext = false;
		if(MobileTogetherActivityBase.s_m_oApplicationContext == null)
		{
			if(MobileTogetherWorkingActivity.getCurrentActivity() != null)
			{
				Log.w("MobileTogetherSettings", "use application context from working activity");
				MobileTogetherActivityBase.s_m_oApplicationContext = MobileTogetherWorkingActivity.getCurrentActivity().getApplicationContext();
			}
			else
			{
				if(MobileTogetherSplashScreenActivity.getInstance() == null)
				{
					Log.e("MobileTogetherSettings", "no application context");
					return;
				}
				Log.w("MobileTogetherSettings", "use application context from splashscreen activity");
				MobileTogetherActivityBase.s_m_oApplicationContext = MobileTogetherSplashScreenActivity.getInstance().getApplicationContext();
			}
			temporaryContext = true;
		}

		servers = new ArrayList<>();
		SharedPreferences oSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
		// -1 is the marker for "never saved", which differs from a saved store holding zero
		// servers.
		int serverCount = oSettings.getInt("ServerCount", -1);
		mobileId = oSettings.getString("MobileID", "");
		settingsVersion = oSettings.getInt("SettingsVersion", 0);
		lastStartedAppVersion = oSettings.getInt("LastStartedAppVersion", 0);
		lastActiveDesignFileTab = oSettings.getInt("LastActiveDesignFileTab", 0);
		showWorkflowsInListView = oSettings.getBoolean("ShowWorkflowsInListView", false);
		reloadWorkflowsOnStartup = oSettings.getBoolean("ReloadWorkflowsOnStartup", true);
		theme = oSettings.getInt("Theme", 0);
		appClassName = oSettings.getString("AppClassName", "");

		boolean save;
		// First start: one server is built, made current, and the store is written so the next
		// start takes the else branch.
		if(serverCount == -1)
		{
			// first start: create the default server entry
			ServerEntry server = new ServerEntry();
			server.index = nextServerIndex();
			// A non-customized app starts with the demo server from string resources; a customized
			// one takes its address, port, SSL flag and design path from the app.
			if(!MobileTogetherAppBase.GetInstance().IsAppCustomized())
			{
				server.name = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Name);
				server.address = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Address);
				server.port = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Port);
				server.useSsl = false;
				server.username = "";
				server.refreshLoginInfo();
			}
			else
			{
				// addFile creates the design file with the deployment path and a folder index,
				// then applyAppServer overwrites the server and file fields from the app
				// configuration.
				applyAppServer(server, server.addFile(MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath()));
				server.username = "";
				server.password = "";
				MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
				// With no login provider the login fields are set to empty strings so later
				// concatenation in getLoginName never sees null.
				if(api.loginProviderCount(false, null) < 1)
				{
					MobileTogetherActivityBase.LogE("MobileTogetherSettings", "No login provider available");
					server.loginDisplayName = "";
					server.loginPrefix = "";
					server.loginSuffix = "";
				}
				else
				{
					server.loginDisplayName = api.GetLoginProviderDisplayName(0);
					server.loginPrefix = api.GetLoginProviderNamePrefix(0);
					server.loginSuffix = api.GetLoginProviderNameSuffix(0);
				}
			}
			servers.add(server);
			currentServer = server;
			// An ID already stored is kept, so the mobile ID stays the same across reinstalls of
			// the default server.
			if(mobileId.length() == 0)
			{
				mobileId = UUID.randomUUID().toString();
			}
			save = true;
		}
		else
		{
			// LastServer is a position in the stored list; if it matches no loop index,
			// currentServer stays null.
			int lastServer = oSettings.getInt("LastServer", 0);
			for(int i = 0; i < serverCount; i++)
			{
				ServerEntry server = new ServerEntry();
				server.readFromPreferences(i, settingsVersion, oSettings);
				servers.add(server);
				if(lastServer == i)
				{
					currentServer = server;
				}
			}
			// Any stored version other than 1 makes readFromPreferences run the legacy migration
			// for every server; bumping to 1 and saving makes that migration run only once.
			if(settingsVersion != 1)
			{
				settingsVersion = 1;
				save = true;
			}
			else
			{
				save = false;
			}
			// For a customized app the first server and its first file must match the app's
			// built-in configuration. Example: stored port "8085" against an app port of 8083
			// compares "8085" with "8083", differs, and rewrites the entry via
			// updateDefaultServer.
			if(MobileTogetherAppBase.HasInstance() && MobileTogetherAppBase.GetInstance().IsAppCustomized()
					&& !servers.isEmpty() && !servers.get(0).designFiles.isEmpty())
			{
				ServerEntry server = servers.get(0);
				DesignFile file = server.designFiles.get(0);
				MobileTogetherAppBase oApp = MobileTogetherAppBase.GetInstance();
				if(!server.address.equals(oApp.GetServerAddress()) || !server.port.equals(Integer.toString(oApp.GetServerPort()))
						|| server.useSsl != oApp.GetServerUsesSsl() || server.embeddedServer != oApp.IsTrialRunOnClient()
						|| file.timeoutSeconds != oApp.GetClientTimeout() || !file.path.equals(oApp.GetWorkflowDeploymentPath()))
				{
					updateDefaultServer();
					save = true;
				}
			}
		}
		if(save)
		{
			// Passing true also increments changeCount for this load-time save.
			saveSettings(true);
		}
		if(temporaryContext)
		{
			MobileTogetherActivityBase.s_m_oApplicationContext = null;
		}
		if(logSettings)
		{
			logAllSettings();
		}
	}

	/**
	 * Writes every stored key in sorted order to the log, then the directory tree of the files
	 * folder. Values of keys ending in "_Password" and null values are logged as "***". It reads
	 * the static context, so that context must be set when it runs.
	 */
	private void logAllSettings()
	{
		Context context = MobileTogetherActivityBase.s_m_oApplicationContext;
		SharedPreferences oSettings = context.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
		ArrayList<String> lines = new ArrayList<>();
		for(Map.Entry<String, ?> entry : oSettings.getAll().entrySet())
		{
			if(entry.getKey() != null)
			{
				if(entry.getValue() != null && !entry.getKey().endsWith("_Password"))
				{
					lines.add(entry.getKey() + "=" + entry.getValue().toString());
					continue;
				}
				lines.add(entry.getKey() + "=***");
			}
		}
		int size = lines.size();
		String[] sorted = new String[size];
		lines.toArray(sorted);
		Arrays.sort(sorted);
		for(int i = 0; i < size; i++)
		{
			MobileTogetherActivityBase.LogI("Settings", sorted[i]);
		}
		logDirTree(new File(getFilesDirPath()));
	}

	/**
	 * DesignFile.loadFile does not know its server's data directory, so legacy PersSettings
	 * strings are gathered here as (file, text) pairs and written to disk by the ServerEntry after
	 * all files are read.
	 */
	static class PendingSettings
	{
		ArrayList<Pair<DesignFile, String>> entries = new ArrayList<>();
	}

	/**
	 * Carries only a file name; getFilesByNames inserts one of these, holding a server name, as a
	 * header before that server's files.
	 */
	public static class PathOnlyDesignFile extends DesignFile
	{
		PathOnlyDesignFile(String fileName)
		{
			super();
			this.fileName = fileName;
		}
	}

	/**
	 * One design on a server: metadata kept in preferences, plus files kept in its own
	 * Design_<index> folder under the server's data directory.
	 */
	public static class DesignFile
	{
		boolean isDockerSolution;
		String fileName;
		String path;
		int timeoutSeconds;
		String description;
		boolean favorite;
		int theme;
		int standVersion;
		int testRuns;

		private Bitmap thumbnail;
		private boolean thumbnailLoaded;
		/**
		 * Folder number in Design_<index>; -1 until ServerEntry.assignIndex gives the smallest
		 * free number.
		 */
		private int index;		// Folder name


		public int getTestRuns()
		{
			return testRuns;
		}

		public String getDescription()
		{
			return description;
		}

		public String getFileName()
		{
			return fileName;
		}

		public String getPath()
		{
			return path;
		}

		public int getTheme()
		{
			return theme;
		}

		public boolean isFavorite()
		{
			return favorite;
		}

		/**
		 * These defaults must match the defaults used in loadFile and saveFile, because saveFile
		 * drops keys equal to them and loadFile restores them from the same values.
		 */
		DesignFile()
		{
			isDockerSolution = false;
			timeoutSeconds = 15;
			thumbnail = null;
			thumbnailLoaded = false;
			index = -1;
			theme = 0;
			standVersion = -1;
			testRuns = 0;
		}

		/**
		 * Recomputes fileName from path; needed after path changes, since sorting and display use
		 * fileName.
		 */
		private void updateFileName()
		{
			fileName = extractFileName(path);
		}

		// Clears the persistent XML and keeps only the solution language of the persistent settings
		private void initSolutionLanguage(String dataDir)
		{
			// The XML is cleared first, and the settings are read before savePersistentSettings
			// overwrites them, so the language survives the reset.
			savePersistentXml(dataDir, null);	// clear

			String settings = null;
			String persSettings = readPersistentSettings(dataDir);
			if(persSettings != null && persSettings.length() > 0)
			{
				try
				{
					JSONObject jo = new JSONObject(persSettings);
					String s = jo.optString("SolutionLanguage", null);
					if(s != null && s.length() > 0)
					{
						settings = new JSONObject().put("SolutionLanguage", s).toString();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			savePersistentSettings(dataDir, settings);
		}

		/**
		 * A null thumbnail deletes the stored image; the design folder is only created when there
		 * is something to write. Errors are logged and not passed on.
		 */
		void saveThumbnail(String dataDir)
		{
			try
			{
				String imageFile = getImagePath(dataDir);
				if(thumbnail != null)
				{
					ensureDesignDir(dataDir);
					FileOutputStream out = new FileOutputStream(imageFile);
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
				else
				{
					MobileTogetherActivityBase.deleteRecursive(new File(imageFile));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * dataDir must end with a separator; e.g. "…/Server_0/" with index 2 gives
		 * "…/Server_0/Design_2/".
		 */
		private String getDesignDir(String dataDir)
		{
			return dataDir + "Design_" + index + File.separator;
		}

		private String getImagePath(String dataDir)
		{
			return getDesignDir(dataDir) + "Image.png";
		}

		private String getSettingsPath(String dataDir)
		{
			return getDesignDir(dataDir) + "PersistentSettings.json";
		}

		private String getNoResetSettingsPath(String dataDir)
		{
			return getDesignDir(dataDir) + "PersistentSettingsNoReset.json";
		}

		private String getPersistentXmlPath(String dataDir)
		{
			return getDesignDir(dataDir) + "PersistentXML.json";
		}

		/**
		 * File.length returns 0 for a missing file, so absent files count as no data. Only the
		 * persistent XML and persistent settings files are checked, not the no-reset settings.
		 */
		private boolean hasPersistentData(String dataDir)
		{
			String[] filenames = {
					getPersistentXmlPath(dataDir),
					getSettingsPath(dataDir)
			};
			for (int i = 0; i != 2; ++i)
			{
				File f = new File(filenames[i]);
				if (f.length() > 0)
					return true;
			}
			return false;
		}

		/**
		 * The bitmap is recycled to free its memory before the whole design folder, including
		 * every file in it, is removed.
		 */
		private void deleteFiles(String dataDir)
		{
			if (thumbnail != null)
			{
				thumbnail.recycle();
			}

			MobileTogetherActivityBase.deleteRecursive(new File( getDesignDir( dataDir ) ) );
		}

		/**
		 * Takes the text after the later of the last '/' and last '\', so both path styles work:
		 * "dir\sub/x.mtd" and "dir\x.mtd" both give "x.mtd". A path without a separator is
		 * returned as is; null reports an assertion and gives "".
		 */
		public static String extractFileName(String path)
		{
			if (path == null)
			{
				MobileTogetherActivityBase.MobileTogetherAssertFailed("No design file path set!");
				return "";
			}

			int idx = path.lastIndexOf('/');
			int lastSeparator = path.lastIndexOf('\\');
			lastSeparator = lastSeparator > idx ? lastSeparator : idx;

			return lastSeparator != -1 ? path.substring(lastSeparator + 1) : path;
		}

		private String readPersistentXml(String dataDir)
		{
			String path = getPersistentXmlPath( dataDir );
			return readFileText( path );
		}
		
		/**
		 * One static buffer shared by every DesignFile instance for reading file text.
		 */
		private static final char[] charBuffer = new char[8 * 1024];

		/**
		 * Returns "" when the file is missing or reading fails, never null, so callers can compare
		 * the result with equals. The loop ends when read returns -1 at end of stream.
		 */
		private String readFileText(String path)
		{
			try
			{
				File file = new File(path);
				if (file.exists())
				{
					StringBuilder sb = new StringBuilder();
					FileInputStream f = new FileInputStream(path);
					InputStreamReader reader = new InputStreamReader(f);

					int count = 0;
					while (count >= 0)
					{
						count = reader.read(charBuffer, 0, charBuffer.length);
						if (count > 0)
							sb.append(charBuffer, 0, count);
					}

					reader.close();
					f.close();
					return sb.toString();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return new String();
		}

		public void setFavorite(boolean favorite)
		{
			this.favorite = favorite;
		}

		/**
		 * The loaded flag is set before decoding, so a missing image or a failed decode (which
		 * leaves thumbnail null) is not retried on later calls.
		 */
		Bitmap loadThumbnail(String dataDir)
		{
			if (!thumbnailLoaded)
			{
				thumbnailLoaded = true;
				String imagePath = getImagePath(dataDir);
				if (new File(imagePath).exists())
				{
					thumbnail = BitmapFactory.decodeFile(imagePath);
				}
			}
			return thumbnail;
		}

		String readPersistentSettings(String dataDir)
		{
			return readFileText( getSettingsPath( dataDir ) );
		}

		String readNoResetSettings(String dataDir)
		{
			return readFileText( getNoResetSettingsPath( dataDir ) );
		}

		/**
		 * Keys use the stored positions, e.g. server 2, file 0 gives prefix "Server_2_File_0_".
		 * The old PersSettings key is only collected when pending is non-null, which
		 * readFromPreferences arranges for stores not yet at version 1.
		 */
		private void loadFile(int serverIndex, int fileIndex, SharedPreferences oSettings, PendingSettings pending)
		{
			String p = "Server_" + serverIndex + "_File_" + fileIndex + "_";

			index = oSettings.getInt(p + "Idx", -1);
			path = oSettings.getString(p + "Path", "");
			description = oSettings.getString(p + "Description", "");
			favorite = oSettings.getBoolean(p + "Favorite", false);
			isDockerSolution = oSettings.getBoolean(p + "IsDockerSolution", false);
			timeoutSeconds = oSettings.getInt(p + "Timeout", 15);
			theme = oSettings.getInt(p + "Theme", 0);
			standVersion = oSettings.getInt(p + "StandVersion", -1);
			testRuns = oSettings.getInt(p + "TestRuns", 0);
			updateFileName();

			if (pending != null)
			{
				String persSettings = oSettings.getString(p + "PersSettings", null);
				if (persSettings != null && persSettings.length() > 0)
					pending.entries.add(Pair.create(this, persSettings));
			}
		}

		private void savePersistentXml(String dataDir, String writeValue)
		{
			String path = getPersistentXmlPath( dataDir );
			writeFile( dataDir, path, writeValue );
		}

		private void saveNoResetSettings(String dataDir, String writeValue)
		{
			String path = getNoResetSettingsPath( dataDir );
			writeFile( dataDir, path, writeValue );
		}

		/**
		 * Removes the key when the value equals the default, so loading with the same default
		 * restores the value while keeping the store smaller.
		 */
		private void putBooleanIfChanged(SharedPreferences.Editor oEditor, String name, boolean value, boolean defaultValue)
		{
			if (value != defaultValue)
				oEditor.putBoolean(name, value);
			else
				oEditor.remove(name);
		}

		private void putIntIfChanged(SharedPreferences.Editor oEditor, String name, int value, int defaultValue)
		{
			if (value != defaultValue)
				oEditor.putInt(name, value);
			else
				oEditor.remove(name);
		}

		/**
		 * Idx, Path and Description are always written; the remaining fields are stored only when
		 * they differ from the DesignFile defaults.
		 */
		private void saveFile(int serverIndex, int fileIndex, SharedPreferences.Editor oEditor)
		{
			String p = "Server_" + serverIndex + "_File_" + fileIndex + "_";

			oEditor.putInt(p + "Idx", index);
			oEditor.putString(p + "Path", path);
			oEditor.putString(p + "Description", description);
			putBooleanIfChanged(oEditor, p + "Favorite", favorite, false);
			putBooleanIfChanged(oEditor, p + "IsDockerSolution", isDockerSolution, false);
			putIntIfChanged(oEditor, p + "Timeout", timeoutSeconds, 15);
			putIntIfChanged(oEditor, p + "Theme", theme, 0);
			putIntIfChanged(oEditor, p + "StandVersion", standVersion, -1);
			putIntIfChanged(oEditor, p + "TestRuns", testRuns, 0);
		}

		/**
		 * Null or empty data clears the thumbnail. With scale true the decoded image becomes a
		 * square of getScaledDensityPx pixels; if decoding fails, thumbnail is null and no scaling
		 * happens.
		 */
		private void setThumbnailScaled(byte[] png_data, boolean scale)
		{
			if(png_data != null && png_data.length != 0)
			{
				thumbnail = BitmapFactory.decodeByteArray(png_data, 0, png_data.length);
				if(scale && thumbnail != null)
				{
					int w = getScaledDensityPx();
					int h = getScaledDensityPx();
					thumbnail = Bitmap.createScaledBitmap(thumbnail, w, h, true);
				}
			}
			else
			{
				thumbnail = null;
			}
		}

		void setIcon(byte[] png_data)
		{
			setThumbnailScaled(png_data, true);
		}

		/**
		 * mkdirs creates the server folder too when needed.
		 */
		private void ensureDesignDir(String dataDir)
		{
			File dir = new File(getDesignDir(dataDir));
			if (!dir.exists())
			{
				dir.mkdirs();
			}
		}

		/**
		 * Null or empty text deletes the file instead of writing an empty one; this pairs with
		 * readFileText returning "" for a missing file, so writing "" and reading back gives "".
		 * Otherwise the file is created or overwritten; errors are only logged.
		 */
		void writeFile(String dataDir, String path, String writeValue)
		{
			if(writeValue == null)
			{
				writeValue = "";
			}
			try
			{
				if (writeValue.length() == 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						file.delete();
					}
				}
				else
				{
					ensureDesignDir(dataDir);
					FileOutputStream stream = new FileOutputStream(path);
					OutputStreamWriter writer = new OutputStreamWriter(stream);

					writer.write(writeValue);

					writer.close();
					stream.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void savePersistentSettings(String dataDir, String writeValue)
		{
			String path = getSettingsPath( dataDir );
			writeFile( dataDir, path, writeValue );
		}

	}

	/**
	 * Non-static so it can call the enclosing instance's saveSettings and nextServerIndex. Its
	 * files live in Server_<index>/ under the files directory, and its fields map to keys with
	 * prefix Server_<position>_.
	 */
	public class ServerEntry
	{
		String name;
		String address;
		String serverId;
		String port;
		String loginDisplayName;

		/**
		 * Folder number used by getDataDir; it stays with the server while its position in the
		 * list may change.
		 */
		private int index;		// -> data path
		boolean useSsl;
		String username;
		String password;
		boolean enabled;
		boolean savePassword;
		String loginPrefix;
		String loginSuffix;
		/**
		 * Port in use before the first changePort; non-null marks a change waiting for
		 * applyPending.
		 */
		private String previousPort;
		private boolean dirty;

		int archiveVersion;
		int newerWorkflows;
		boolean embeddedServer;
		boolean shortcutCreated;

		private ArrayList<DesignFile> designFiles;

		boolean mustSendPushToken;			// Must send push notification token to server.
		boolean mustFetchDesignFiles;		// Must get Available Design Files
		boolean lastRequestSucceeded;		// Last request to the server succeeded

		/**
		 * name, address, port, serverId and loginDisplayName stay null until set by the caller or
		 * by readFromPreferences.
		 */
		ServerEntry()
		{
			index = -1;
			previousPort = null;
			dirty = false;
			enabled = false;
			useSsl = false;
			username = "";
			password = "";
			savePassword = true;
			loginPrefix = "";
			loginSuffix = "";
			archiveVersion = 0;
			newerWorkflows = 0;
			embeddedServer = false;
			shortcutCreated = false;
			designFiles = new ArrayList<>();
			mustSendPushToken = false;
			mustFetchDesignFiles = false;
		}

		/**
		 * Copies provider details only when exactly one login provider exists; otherwise the login
		 * fields are left as they are.
		 */
		private void refreshLoginInfo()
		{
			MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
			if(api.loginProviderCount(false, null ) == 1)
			{
				loginDisplayName = api.GetLoginProviderDisplayName( 0 );
				loginPrefix = api.GetLoginProviderNamePrefix( 0 );
				loginSuffix = api.GetLoginProviderNameSuffix( 0 );
			}
		}

		/**
		 * e.g. index 3 gives "<files dir>/Server_3/".
		 */
		private String getDataDir()
		{
			return getFilesDirPath() + "Server_" + this.index + File.separator;
		}

		/**
		 * Positions of files with standVersion above 0 (the defaults -1 and 0 are excluded);
		 * always empty for an embedded server.
		 */
		private ArrayList<Integer> getEmbeddedFileIndices()
		{
			ArrayList<Integer> indices = new ArrayList<Integer>();
			if(!embeddedServer)
			{
				for(int i = 0; i < designFiles.size(); ++i)
				{
					if(designFiles.get(i).standVersion > 0)
					{
						indices.add(i);
					}
				}
			}
			return indices;
		}

		/**
		 * True as soon as one file is marked favorite.
		 */
		private boolean hasDownloadedFile()
		{
			for(DesignFile f: designFiles)
			{
				if(f.favorite)
				{
					return true;
				}
			}
			return false;
		}

		public String getAddress()
		{
			return address;
		}

		public int getArchiveVersion()
		{
			return archiveVersion;
		}

		public boolean isDirty()
		{
			return dirty;
		}

		public int getNewerWorkflows()
		{
			return newerWorkflows;
		}

		public void setUseSsl(boolean useSsl)
		{
			this.useSsl = useSsl;
		}

		public String getName()
		{
			return name;
		}

		public String getPassword()
		{
			return password;
		}

		public String getPort()
		{
			return port;
		}

		public String getServerId()
		{
			return serverId;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getUsername()
		{
			return username;
		}

		public boolean isShortcutCreated()
		{
			return shortcutCreated;
		}

		public boolean isEmbedded()
		{
			return embeddedServer;
		}

		public boolean isSavePassword()
		{
			return savePassword;
		}

		public boolean isUseSsl()
		{
			return useSsl;
		}

		/**
		 * Resets each design file via resetFile, which keeps only its solution language.
		 */
		void resetAllFiles()
		{
			for(DesignFile f : designFiles)
			{
				resetFile(f);
			}
		}

		/**
		 * Case-insensitive by file name, unlike insertFileSorted, which compares case-sensitively.
		 */
		void sortFiles()
		{
			Collections.sort(designFiles, new FileNameComparator());
		}

		String[] getEmbeddedFileNames()
		{
			ArrayList<Integer> embedded = getEmbeddedFileIndices();
			// Returns null, not an empty array, when no file qualifies; getEmbeddedStandaloneVersions
			// does the same and both use the same indices, so the arrays line up.
			String[] embeddedFileNames = null;
			if(embedded.size() != 0)
			{
				embeddedFileNames = new String[embedded.size()];
				for(int i = 0; i < embedded.size(); ++i)
				{
					embeddedFileNames[i] = designFiles.get(embedded.get(i)).path;
				}
			}
			return embeddedFileNames;
		}

		int[] getEmbeddedStandaloneVersions()
		{
			ArrayList<Integer> embedded = getEmbeddedFileIndices();
			int[] embeddedStandVersions = null;
			if(embedded.size() != 0)
			{
				embeddedStandVersions = new int[embedded.size()];
				for(int i = 0; i < embedded.size(); ++i)
				{
					embeddedStandVersions[i] = designFiles.get(embedded.get(i)).standVersion;
				}
			}
			return embeddedStandVersions;
		}

		/**
		 * Smallest non-negative folder number not used by any file; e.g. indices {0,1,3} give 2.
		 * Files still at -1 do not block any number.
		 */
		int nextFileIndex()
		{
			Set<Integer> taken = new HashSet<>(designFiles.size());
			for(DesignFile f: designFiles)
			{
				taken.add(f.index);
			}
			int first = 0;
			while(taken.contains(first))
			{
				++first;
			}
			return first;
		}

		String getLoginName()
		{
			if(loginPrefix != null && loginPrefix.length() > 0)
			{
				return loginPrefix + "/" + username + loginSuffix;
			}
			else
			{
				return username + loginSuffix;
			}
		}

		public boolean hasLocalFiles()
		{
			for(DesignFile file : designFiles)
			{
				if(hasFileContent(file))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Always removes element 0 because removeFile shrinks the list; save is false so nothing
		 * is written per file, then the whole server folder is deleted. The preferences are not
		 * updated here.
		 */
		void deleteData()
		{
			while(designFiles.size() > 0)
			{
				removeFile(designFiles.get(0), false);
			}

			MobileTogetherActivityBase.deleteRecursive( new File( getDataDir() ) );
		}

		public void setArchiveVersion(int archiveVersion)
		{
			this.archiveVersion = archiveVersion;
		}

		public void setPassword(String password, boolean enabled)
		{
			this.password = password;
			this.enabled = enabled;
		}

		public void setShortcutCreated(boolean shortcutCreated)
		{
			this.shortcutCreated = shortcutCreated;
		}

		public void setEmbedded(boolean embedded)
		{
			this.embeddedServer = embedded;
		}

		/**
		 * Highest standVersion over all files, or -1 when there are no files or the app is
		 * customized.
		 */
		int getMaxStandVersion()
		{
			int m = -1;
			boolean bAppIsCustomized = MobileTogetherAppBase.GetInstance().IsAppCustomized();
			if(!bAppIsCustomized)
			{
				for(DesignFile file : designFiles)
				{
					if(file.standVersion > m)
					{
						m = file.standVersion;
					}
				}
			}
			return m;
		}

		public void setMustSendPushToken(boolean mustSendPushToken)
		{
			this.mustSendPushToken = mustSendPushToken;
		}

		public void setSavePassword(boolean savePassword)
		{
			this.savePassword = savePassword;
		}

		public boolean hasFileContent(DesignFile file)
		{
			return file.hasPersistentData( getDataDir() );
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public int countFilesWithTestRuns()
		{
			int count = 0;
			for(DesignFile designFile : designFiles)
				if (designFile.getTestRuns() > 0)
					count++;
			return count;
		}

		public void setPort(String port)
		{
			this.port = port;
		}

		/**
		 * Only a non-empty id that differs from the current one is taken; the return value tells
		 * the caller whether a save is needed.
		 */
		public boolean setServerId(String serverId)
		{
			boolean changed = false;
			if(serverId != null && !serverId.isEmpty() && !serverId.equals(this.serverId))
			{
				this.serverId = serverId;
				changed = true;
			}
			return changed;
		}

		public void setUsername(String username)
		{
			this.username = username.trim();
		}

		/**
		 * previousPort is only captured on the first change, so several changes before
		 * applyPending still restore the original port; SSL is switched off with each change.
		 */
		void changePort(String portSetting)
		{
			if(previousPort == null)
			{
				previousPort = port;
			}
			port = portSetting;
			useSsl = false;
		}

		public void setLoginInfo(MobileTogetherServerSettingsActivityBase.LoginProvider providerInfo)
		{
			loginDisplayName = providerInfo.displayName;
			loginPrefix = providerInfo.namePrefix;
			loginSuffix = providerInfo.nameSuffix;
		}

		public void setNewerWorkflows(int newerWorkflows)
		{
			this.newerWorkflows = newerWorkflows;
		}

		public DesignFile findFileByName(String path)
		{
			return findFileInList(path, designFiles);
		}

		public DesignFile findFileByPath(String filePath)
		{
			for(DesignFile designFile : designFiles)
				if(designFile.path.equals(filePath))
				{
					return designFile;
				}
			return null;
		}

		public DesignFile getDesign(String path) { return findFileByName(path); }

		public DesignFile findDesign(String path) { return findFileByName(path); }

		public DesignFile findDesignFile(String path) { return findFileByName(path); }

		DesignFile addDesign(String path) { return addFile(path); }

		/**
		 * contains uses equals, so the same object is not added twice; the file gets a folder
		 * index before being placed in name order.
		 */
		public void addDesign(DesignFile designFile)
		{
			if(!designFiles.contains(designFile))
			{
				assignIndex(designFile);
				insertFileSorted(designFile);
			}
		}

		/**
		 * Gives the design's folder path, assigning a folder index first if the file has none.
		 */
		public String getArchiveFilePath(DesignFile file) { return getDesignDir(file); }

		// The client timeout of the server's solutions is the one of its first design file
		public int getClientTimeout()
		{
			return designFiles.isEmpty() ? 15 : designFiles.get(0).timeoutSeconds;
		}

		// Minutes after which the solution logs out automatically, kept in its persistent settings; 0 when none is set
		public int getLogoutModeAutomaticMinutes(String path)
		{
			String persSettings = getPersistentSettings(path);
			if(persSettings.length() > 0)
			{
				try
				{
					return new JSONObject(persSettings).optInt("LogoutModeAutomaticMinutes", 0);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			return 0;
		}

		// The design file content of a design is kept in its folder
		public String getFileData(DesignFile file)
		{
			return file.readFileText(getDesignDir(file) + "DesignFileContent.xml");
		}

		/**
		 * An unknown path is ignored; null or empty data deletes the content file through
		 * writeFile.
		 */
		public void setFileData(String path, String data)
		{
			DesignFile file = findFileByName(path);
			if(file != null)
			{
				file.writeFile(getDataDir(), getDesignDir(file) + "DesignFileContent.xml", data);
			}
		}

		public void setLastRequestSucceeded(boolean lastRequestSucceeded)
		{
			this.lastRequestSucceeded = lastRequestSucceeded;
		}

		/**
		 * Clears the XML and keeps the solution language first, then lets the core API reset the
		 * design folder; the API call is skipped when no API is available.
		 */
		public void resetFile(DesignFile file)
		{
			file.initSolutionLanguage( getDataDir() );

			MobileTogetherCoreAPI oAPI = MobileTogetherActivityBase.GetApiWithoutWorkflow();
			if(oAPI != null )
			{
				oAPI.ResetPersistentXMLAlsoResetsStandaloneDesignFileContent( file.getDesignDir( getDataDir() ) );
			}
		}

		public String getNoResetSettings(String filePath)
		{
			String content = "";
			DesignFile file = findFileByName(filePath);
			if(file != null)
			{
				content = file.readNoResetSettings( getDataDir() );
			}
			return content;
		}

		/**
		 * With favoritesOnly false the server's own list is returned, so changes to it change the
		 * server; the favorites list is a new list.
		 */
		public ArrayList<DesignFile> getDesignFiles(boolean favoritesOnly)
		{
			if(favoritesOnly)
			{
				ArrayList<DesignFile> favorites = new ArrayList<>();
				for(DesignFile file : designFiles)
				{
					if(file.favorite)
					{
						favorites.add(file);
					}
				}
				return favorites;
			}
			return designFiles;
		}

		public void setDirty(boolean isDirty)
		{
			this.dirty = isDirty;
		}

		/**
		 * Null xml is compared as "", matching the "" read from a missing file, so nothing is
		 * written when both are empty. Returns true only when the file was written or deleted.
		 */
		boolean setPersistentXmlIfChanged(String path, String xml)
		{
			DesignFile file = findFileByName(path);
			if(file != null)
			{
				if ( ! file.readPersistentXml( getDataDir() ).equals( xml != null ? xml : "") )
				{
					file.savePersistentXml( getDataDir(), xml);
					return true;
				}
			}
			return false;
		}

		/**
		 * Deletes both the localized and the not localized content file of the design; the rest of
		 * the folder stays.
		 */
		void deleteDesignFileContent(DesignFile designFile)
		{
			MobileTogetherActivityBase.deleteRecursive(new File(designFile.getDesignDir( getDataDir() ) + "DesignFileContent.xml"));
			MobileTogetherActivityBase.deleteRecursive(new File(designFile.getDesignDir( getDataDir() ) + "DesignFileContentNotLocalized.xml"));
		}

		/**
		 * Copies only these five status fields; name, address, credentials and design files are
		 * left unchanged.
		 */
		public void copySettingsFrom(ServerEntry serverEntry)
		{
			enabled = serverEntry.enabled;
			archiveVersion = serverEntry.archiveVersion;
			newerWorkflows = serverEntry.newerWorkflows;
			embeddedServer = serverEntry.embeddedServer;
			shortcutCreated = serverEntry.shortcutCreated;
		}

		/**
		 * Returns the cached bitmap once loaded, otherwise loads it from the design folder; null
		 * for a null file.
		 */
		public Bitmap getThumbnailBitmap(DesignFile file)
		{
			if(file != null)
			{
				if(file.thumbnailLoaded)
				{
					return file.thumbnail;
				}
				return file.loadThumbnail( getDataDir() );
			}
			return null;
		}

		/**
		 * Position of the first file with exactly this path, or -1 for no match or a null path.
		 */
		public int indexOfFile(String path)
		{
			if(path != null)
			{
				for(int i = 0; i < designFiles.size(); ++i)
				{
					if(designFiles.get(i).path.equals(path))
					{
						return i;
					}
				}
			}
			return -1;
		}

		public String getDesignFileName(String path)
		{
			DesignFile d = findFileByName(path);
			return d != null ? d.fileName : "";
		}

		public String getPersistentSettings(String path)
		{
			DesignFile file = findFileByName(path);
			if(file != null)
			{
				return file.readPersistentSettings( getDataDir() );
			}
			return "";
		}

		public void saveThumbnail(DesignFile file)
		{
			if(file != null)
			{
				file.saveThumbnail( getDataDir() );
			}
		}
		
		/**
		 * Assigns a folder index first, so a new file gets a stable folder before its path is
		 * used; a null file gives null.
		 */
		public String getDesignDir(DesignFile file)
		{
			assignIndex( file );
			return file != null ? file.getDesignDir( getDataDir() ) : null;
		}

		boolean setNoResetSettingsIfChanged(String path, String settings)
		{
			DesignFile file = findFileByName(path);
			if(file != null)
			{
				if ( ! file.readNoResetSettings( getDataDir() ).equals( settings != null ? settings : "" ) )
				{
					file.saveNoResetSettings( getDataDir(), settings);
					return true;
				}
			}
			return false;
		}

		/**
		 * Orders files by fileName ignoring case; both names must be non-null.
		 */
		class FileNameComparator implements Comparator<DesignFile>
		{
			@Override
			public int compare(DesignFile left, DesignFile right)
			{
				return left.fileName.compareToIgnoreCase(right.fileName);
			}
		}

		/**
		 * index is the stored position used in the key prefix; this.index is the folder number
		 * read from it, and the two can differ. The password is read and decrypted only when
		 * savePassword is set.
		 */
		private void readFromPreferences(int index, int settingsVersion, SharedPreferences oPreferences)
		{
			PendingSettings pending = null;

			String p = "Server_" + index + "_";
			this.index = oPreferences.getInt(p + "Idx", -1);
			name = oPreferences.getString(p + "Name", "");
			address = oPreferences.getString(p + "Address", "");
			serverId = oPreferences.getString(p + "ServerID", "");
			port = oPreferences.getString(p + "Port", "");
			useSsl = oPreferences.getBoolean(p + "UseSSL", false);
			username = oPreferences.getString(p + "Username", "");
			archiveVersion = oPreferences.getInt(p + "LastDesignFileListArchiveVersion", 0);
			newerWorkflows = oPreferences.getInt(p + "NewerWorkflows", 0);
			embeddedServer = oPreferences.getBoolean(p + "EmbeddedServer", false);
			shortcutCreated = oPreferences.getBoolean(p + "ShortcutCreated", false);
			savePassword = oPreferences.getBoolean(p + "SavePassword", true);
			loginDisplayName = oPreferences.getString(p + "LoginDisplayName", "");
			loginPrefix = oPreferences.getString(p + "LoginPrefix", "");
			loginSuffix = oPreferences.getString(p + "LoginSuffix", "");
			dirty = false;

			mustSendPushToken = oPreferences.getBoolean(p + "MustSendPushNotificationToken", false);
			mustFetchDesignFiles = oPreferences.getBoolean(p + "MustGetAvailableDesignFiles", false);

			if(savePassword)
			{
				String encryptedPassword = oPreferences.getString(p + "Password", "");

				// decrypt password
				MobileTogetherCoreAPI oAPI = MobileTogetherActivityBase.GetApiWithoutWorkflow();
				password = oAPI.EncryptDecrypt(encryptedPassword, false);
			}

			if (settingsVersion != 1)
				pending = new PendingSettings();

			int nFileCount = oPreferences.getInt(p + "FileCount", 0);
			for (int i = 0; i < nFileCount; i++)
			{
				DesignFile designFile = new DesignFile();
				designFile.loadFile(index, i, oPreferences, pending);
				designFiles.add(designFile);
			}
			// An empty display name refreshes login details from the core API, which only fills
			// them when exactly one provider exists.
			if(loginDisplayName.length() == 0)
			{
				refreshLoginInfo();
			}

			// Legacy migration: writes collected PersSettings into files, then renames old .xml
			// files to .json, e.g. PersistentXML.xml becomes PersistentXML.json. A rename only
			// happens when the .json file is absent, so existing data is never replaced.
			if (pending != null)
			{
				for (int i = 0; i < pending.entries.size(); i++)
				{
					Pair<DesignFile, String> e = pending.entries.get(i);
					e.first.savePersistentSettings( getDataDir(), e.second );
				}
				// rename legacy .xml files to .json
				for (DesignFile file : designFiles)
				{
					String DataDir = getDataDir();
					String persistentPath = file.getPersistentXmlPath(DataDir);
					String legacyPath = persistentPath.substring(0, persistentPath.lastIndexOf('.')) + ".xml";

					File legacyFile = new File(legacyPath);
					File persistentFile = new File(persistentPath);
					if (legacyFile.exists() && !persistentFile.exists())
						legacyFile.renameTo(persistentFile);

					String noResetPath = file.getNoResetSettingsPath(DataDir);
					String old = noResetPath.substring(0, noResetPath.lastIndexOf('.')) + ".xml";

					File oldFile = new File(old);
					File newFile = new File(noResetPath);
					if (oldFile.exists() && !newFile.exists())
						oldFile.renameTo(newFile);
				}
			}
		}

		/**
		 * Only files without an index (below 0) get one, so existing folders keep their numbers.
		 */
		void assignIndex(DesignFile file)
		{
			if ( file != null && file.index < 0 )
				file.index = nextFileIndex();
		}

		/**
		 * Matches on the full path; -1 when no file matches.
		 */
		int getStandVersion(String fileName)
		{
			for(DesignFile file: designFiles)
			{
				if(file.path.equals(fileName))
				{
					return file.standVersion;
				}
			}
			return -1;
		}

		/**
		 * Called by saveSettings after the editor was cleared, so keys of removed servers or files
		 * are gone. The password is written encrypted only when savePassword is set, so turning it
		 * off drops the stored password on the next save.
		 */
		private void writeToPreferences(int index, SharedPreferences.Editor oEditor)
		{
			String p = "Server_" + index + "_";

			oEditor.putInt(p + "Idx", this.index);

			oEditor.putString(p + "Name", name);
			oEditor.putString(p + "Address", address);
			oEditor.putString(p + "ServerID", serverId);
			oEditor.putString(p + "Port", port);
			oEditor.putBoolean(p + "UseSSL", useSsl);
			oEditor.putString(p + "Username", username);
			oEditor.putInt(p + "LastDesignFileListArchiveVersion", archiveVersion);
			oEditor.putInt( p + "NewerWorkflows", newerWorkflows );
			oEditor.putBoolean(p + "EmbeddedServer", embeddedServer);
			oEditor.putBoolean(p + "ShortcutCreated", shortcutCreated);
			oEditor.putBoolean(p + "SavePassword", savePassword);
			oEditor.putString(p + "LoginDisplayName", loginDisplayName);
			oEditor.putString(p + "LoginPrefix", loginPrefix);
			oEditor.putString(p + "LoginSuffix", loginSuffix);
			oEditor.putBoolean(p + "MustSendPushNotificationToken", mustSendPushToken);
			oEditor.putBoolean(p + "MustGetAvailableDesignFiles", mustFetchDesignFiles);

			if( savePassword )
			{
				// encrypt password
				MobileTogetherCoreAPI oAPI = MobileTogetherActivityBase.GetApiWithoutWorkflow();
				String encryptedPassword = oAPI.EncryptDecrypt(password, true);
				oEditor.putString(p + "Password", encryptedPassword);
			}

			oEditor.putInt(p + "FileCount", designFiles.size());
			for (int i = 0; i < designFiles.size(); i++)
			{
				designFiles.get(i).saveFile(index, i, oEditor);
			}
		}

		/**
		 * Does nothing unless changePort ran since the last call. Accepted: forgets the old port
		 * and saves. Not accepted: restores the old port and sets useSsl to true, without saving.
		 */
		void applyPending(boolean accepted)
		{
			if(previousPort != null)
			{
				if(accepted)
				{
					previousPort = null;
					saveSettings(true);
				}
				else
				{
					port = previousPort;
					useSsl = true;
				}
			}
		}

		/**
		 * Linear search by exact path; first match or null.
		 */
		DesignFile findFileInList(String path, ArrayList<DesignFile> Designfiles)
		{
			for(DesignFile f : Designfiles)
				if(f.path.equals(path))
				{
					return f;
				}
			return null;
		}

		/**
		 * Refreshes the file name, then inserts before the first entry whose name compares greater
		 * (case-sensitive). Example: names "b","d" with "c" inserted go to position 1; equal names
		 * go after the existing ones.
		 */
		private void insertFileSorted(DesignFile designFile)
		{
			if(designFile != null)
			{
				designFile.updateFileName();
				for(int i = 0; i < designFiles.size(); ++i)
				{
					if(designFile.fileName.compareTo(designFiles.get(i).fileName) < 0)
					{
						designFiles.add(i, designFile);
						return;
					}
				}
				designFiles.add(designFile);
			}
		}

		/**
		 * Does not check for an existing file with the same path, so duplicates are possible;
		 * removeFilesNamed removes every match.
		 */
		DesignFile addFile(String path)
		{
			DesignFile newFile = new DesignFile();
			newFile.path = path;
			assignIndex( newFile );
			insertFileSorted(newFile);
			return newFile;
		}

		/**
		 * Deletes the design folder before dropping the entry; with save true the whole store is
		 * rewritten.
		 */
		public void removeFile(DesignFile file, boolean save)
		{
			if(file != null)
			{
				file.deleteFiles( getDataDir() );
				designFiles.remove(file);
				if(save)
				{
					saveSettings(true);
				}
			}
		}

		/**
		 * Rescans from the start after each removal because removal shifts positions, and stops
		 * when a full scan finds no match. With save true the store is written once per removed
		 * file.
		 */
		public void removeFilesNamed(String path, boolean save)
		{
			if(path == null)
			{
				return;
			}
			boolean removed = true;
			while(removed)
			{
				int removeIndex = -1;
				for(int i = 0; i < designFiles.size(); ++i)
				{
					if(designFiles.get(i).path.equals(path))
					{
						removeIndex = i;
						break;
					}
				}
				if(removeIndex != -1)
				{
					removeFile(designFiles.get(removeIndex), save);
				}
				removed = (removeIndex != -1);
			}
		}

		/**
		 * Same pattern as setPersistentXmlIfChanged: null is treated as "" and true means the
		 * settings file was written or deleted.
		 */
		boolean setPersistentSettingsIfChanged(String path, String xml)
		{
			DesignFile file = findFileByName(path);

			if (file != null)
			{
				String s = file.readPersistentSettings( getDataDir() );
				if (!s.equals(xml != null ? xml : ""))
				{
					file.savePersistentSettings( getDataDir(), xml);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * All of these are written by saveSettings and reread by loadSettings.
	 */
	private int settingsVersion = 0;
	private ArrayList<ServerEntry> servers = new ArrayList<>();
	private ServerEntry currentServer = null;
	private String mobileId = null;
	private int lastStartedAppVersion = 0;
	private int lastActiveDesignFileTab = 0;
	private boolean showWorkflowsInListView = false;
	private boolean reloadWorkflowsOnStartup = true;
	private int theme = 0;
	private String appClassName = "";	// Class name of the app

	/**
	 * Reads the store directly, so it works without the singleton; both the "never saved" marker
	 * -1 and zero servers give false.
	 */
	public static boolean hasServers()
	{
		SharedPreferences oSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
		return oSettings.getInt("ServerCount", -1) > 0;
	}

	/**
	 * Uses the timestamp of the classes.dex entry inside the installed APK as the build time; a
	 * missing entry formats time 0, and any error gives "".
	 */
	static String getBuildDate()
	{
		try
		{
			final ApplicationInfo ai = MobileTogetherActivityBase.s_m_oApplicationContext.getPackageManager().getApplicationInfo( MobileTogetherActivityBase.s_m_oApplicationContext.getPackageName(), 0);
			final ZipFile zf = new ZipFile( ai.sourceDir );
			final ZipEntry ze = zf.getEntry("classes.dex");
			long time = 0;
			if (ze != null)
			{
				time = ze.getTime();
			}
			String s = DateFormat.getInstance().format(new Date(time));
			zf.close();
			return s;
		}
		catch(Exception e) {}
		return "";
	}

	static String getAndroidId()
	{
		return Settings.Secure.getString(MobileTogetherActivityBase.s_m_oApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getChangeCount()
	{
		return changeCount;
	}

	/**
	 * Upper-cases the first letter of the manufacturer, e.g. "samsung" and model "SM-T" give
	 * "Samsung SM-T".
	 */
	static String getDevice()
	{
		String manufacturer = Build.MANUFACTURER;
		if(manufacturer != null)
		{
			int l = manufacturer.length();
			if(l > 0)
			{
				manufacturer = manufacturer.substring(0, 1).toUpperCase() + (l > 1 ? manufacturer.substring(1) : "");
			}
		}
		return manufacturer + " " + Build.MODEL;
	}

	static String getAndroidVersion()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Only drops the singleton; the next getInstance call reloads everything from the store.
	 */
	public static void reinitialize()
	{
		MobileTogetherActivityBase.LogI( "1", "GET SETTINGS ReinitializeApp" );
		instance = null;
	}

	/**
	 * Returns each server's data directory path, in list order.
	 */
	public String[] getServerNames()
	{
		String[] names = new String[servers.size()];
		for(int i = 0; i < servers.size(); ++i)
		{
			names[i] = servers.get(i).getDataDir();
		}
		return names;
	}

	/**
	 * Restarts the scan after every hit so the result is the smallest unused folder number
	 * regardless of order; e.g. indices {0,2,1} step first through 1, 2 and 3 and return 3.
	 */
	int nextServerIndex()
	{
		int first = 0;
		boolean again = true;
		while(again)
		{
			again = false;
			for(ServerEntry se : servers)
			{
				if(se.index == first)
				{
					++first;
					again = true;
					break;
				}
			}
		}
		return first;
	}

	/**
	 * Reapplies the app's built-in server and design path to the first server's first file; does
	 * nothing when either is missing.
	 */
	void updateDefaultServer()
	{
		if(!servers.isEmpty() && !servers.get(0).designFiles.isEmpty())
		{
			ServerEntry default_server = servers.get(0);
			DesignFile default_file = default_server.designFiles.get(0);
			applyAppServer(default_server, default_file);
		}
	}

	/**
	 * Null or empty ids never match, so servers without an id are not found.
	 */
	public ServerEntry findServerById(String serverId)
	{
		if(serverId == null || serverId.isEmpty())
		{
			return null;
		}
		for(int i = 0, size = servers.size(); i < size; ++i)
		{
			ServerEntry s = servers.get(i);
			if(serverId.equals(s.serverId))
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Clears the whole store and rewrites every value so keys of removed servers or files
	 * disappear. CurrentServerIndexForOverview is read before clearing and put back, since it is
	 * kept separately. LastServer is -1 when there is no current server. commit writes
	 * synchronously.
	 */
	public void saveSettings(boolean countChange)
	{
		SharedPreferences oSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor oEditor = oSettings.edit();
		int overviewIndex = oSettings.getInt("CurrentServerIndexForOverview", 0);
		oEditor.clear();
		oEditor.putInt("CurrentServerIndexForOverview", overviewIndex);
		oEditor.putInt("ServerCount", servers.size());
		oEditor.putInt("LastServer", indexOfServer(currentServer));
		oEditor.putString("MobileID", mobileId);
		oEditor.putInt("SettingsVersion", settingsVersion);
		oEditor.putInt("LastStartedAppVersion", lastStartedAppVersion);
		oEditor.putInt("LastActiveDesignFileTab", lastActiveDesignFileTab);
		oEditor.putBoolean("ShowWorkflowsInListView", showWorkflowsInListView);
		oEditor.putBoolean("ReloadWorkflowsOnStartup", reloadWorkflowsOnStartup);
		oEditor.putInt("Theme", theme);
		oEditor.putString("AppClassName", appClassName);
		for(int i = 0; i < servers.size(); i++)
		{
			servers.get(i).writeToPreferences(i, oEditor);
		}
		oEditor.commit();
		if(logSettings)
		{
			logAllSettings();
		}
		if(countChange)
		{
			changeCount++;
		}
	}

	/**
	 * The extra name, when given, is appended after all server names.
	 */
	public String[] getServerNameList(String additionalName)
	{
		String[] names = new String[servers.size() + (additionalName == null ? 0 : 1)];
		for(int i = 0; i < servers.size(); ++i)
		{
			names[i] = servers.get(i).name;
		}
		if(additionalName != null)
		{
			names[servers.size()] = additionalName;
		}
		return names;
	}

	public ServerEntry getCurrentServer()
	{
		return currentServer;
	}

	public ServerEntry getSelectedServer() { return getCurrentServer(); }

	public ServerEntry getServer(String address) { return findServerByAddress(address); }

	public void save(boolean countChange) { saveSettings(countChange); }

	// The credentials entered into the current server entry are kept
	public void setCredentialsEntered(boolean entered)
	{
		if(entered)
		{
			saveSettings(true);
		}
	}

	public boolean currentServerHasFavorites()
	{
		ServerEntry server = getCurrentServer();
		if(server != null)
		{
			return server.hasDownloadedFile();
		}
		return false;
	}

	public int getCurrentServerIndex()
	{
		return indexOfServer(currentServer);
	}

	String[] getExportEntries()
	{
		return ServerSettingsExport.getEntries(this);
	}

	public int getLastActiveDesignFileTab()
	{
		return lastActiveDesignFileTab;
	}

	public int getLastStartedAppVersion()
	{
		return lastStartedAppVersion;
	}

	String getMobileId()
	{
		return mobileId;
	}

	public boolean isReloadWorkflowsOnStartup()
	{
		return reloadWorkflowsOnStartup;
	}

	public int getServerCount()
	{
		return servers.size();
	}

	/**
	 * Name and address of each server, in list order.
	 */
	public ArrayList<Pair<String, String>> getServerNameAddressPairs()
	{
		ArrayList<Pair<String, String>> pairs = new ArrayList<>(servers.size());
		for(int i = 0; i < servers.size(); ++i)
		{
			pairs.add(Pair.create(servers.get(i).name, servers.get(i).address));
		}
		return pairs;
	}

	// Names of the servers without a running solution
	public String[] getIdleServerNames()
	{
		ArrayList<String> names = new ArrayList<>();
		for(ServerEntry server : servers)
		{
			if(!MobileTogetherActivityBase.GetApiWithoutWorkflow().HasRunningSolution(server.name))
			{
				names.add(server.name);
			}
		}
		String[] result = new String[names.size()];
		for(int i = 0; i < names.size(); ++i)
		{
			result[i] = names.get(i);
		}
		return result;
	}

	public boolean isShowWorkflowsInListView()
	{
		return showWorkflowsInListView;
	}

	public int getTheme()
	{
		return theme;
	}

	/**
	 * Stored separately from the other settings and preserved by saveSettings across its clear.
	 */
	public int getCurrentServerIndexForOverview()
	{
		return MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE).getInt("CurrentServerIndexForOverview", 0);
	}

	public void saveCurrentServerIndexForOverview()
	{
		SharedPreferences.Editor oEditor = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE).edit();
		// Uses the singleton's current server, which is this object unless the instance was
		// replaced.
		oEditor.putInt("CurrentServerIndexForOverview", getInstance().getCurrentServerIndex());
		oEditor.commit();
	}

	public ServerEntry[] getServers()
	{
		ServerEntry[] result = new ServerEntry[servers.size()];
		for(int i = 0; i < servers.size(); ++i)
		{
			result[i] = servers.get(i);
		}
		return result;
	}

	/**
	 * Looks a server up by name and updates it in place, or creates one with a new folder index
	 * and appends it. Nothing is saved here; loadDevServers saves afterwards.
	 */
	private void addOrUpdateServer(String name, String address, String port, String username, boolean useSsl)
	{
		ServerEntry server = findServerByName(name);
		boolean isNew = false;
		if(server == null)
		{
			server = new ServerEntry();
			server.index = nextServerIndex();
			isNew = true;
		}
		server.name = name;
		server.address = address;
		server.port = port;
		server.useSsl = useSsl;
		server.username = username;
		server.password = username;
		server.refreshLoginInfo();
		if(isNew)
		{
			servers.add(server);
		}
	}

	public void importDevServers(MobileTogetherActivity activity)
	{
		loadDevServers(activity);
	}

	/**
	 * Position found via equals; -1 for null or a server not in the list.
	 */
	int indexOfServer(ServerEntry server)
	{
		if(server != null)
		{
			for(int i = 0; i < servers.size(); ++i)
			{
				if(server.equals(servers.get(i)))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * First server whose address equals the given one exactly.
	 */
	public ServerEntry findServerByAddress(String address)
	{
		if(address == null)
		{
			return null;
		}

		for(int i = 0, size = servers.size(); i < size; ++i)
		{
			ServerEntry s = servers.get(i);
			if(s.address.equals(address))
			{
				return s;
			}
		}
		return null;
	}

	public void setTheme(int theme)
	{
		this.theme = theme;
	}

	String getAppClassName()
	{
		return appClassName;
	}

	// First file of a server with another address than the app's server whose path differs from the app's design path
	Pair<ServerEntry, DesignFile> findServerForApp()
	{
		String address = MobileTogetherAppBase.GetInstance().GetServerAddress();
		String path = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
		if(address != null && path != null)
		{
			for(ServerEntry server : servers)
			{
				if(!address.equals(server.getAddress()))
				{
					for(DesignFile file : server.designFiles)
					{
						if(!path.equals(file.getPath()))
						{
							return Pair.create(server, file);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * First server with a matching address that also has a file with this path; other servers at
	 * the same address are tried when the first lacks the file.
	 */
	public Pair<ServerEntry, DesignFile> findServerAndFile(String address, String path)
	{
		if(address != null && path != null)
		{
			for(int i = 0, size = servers.size(); i < size; ++i)
			{
				ServerEntry s = servers.get(i);
				if(s.address.equals(address))
				{
					DesignFile f = s.findFileByName(path);
					if(f != null)
					{
						return Pair.create(s, f);
					}
				}
			}
		}
		return null;
	}

	void setAppClassName(String appClassName)
	{
		this.appClassName = appClassName;
	}

	/**
	 * Without read permission it asks for it, shows a short notice and returns. Otherwise it
	 * expects a Root element whose Server children carry name, address, port, user and ssl
	 * attributes, where ssl "1" turns SSL on; absent attributes read as "". Parse errors are
	 * logged and the store is saved in every case that gets past the permission check.
	 */
	void loadDevServers(MobileTogetherActivity activity)
	{
		if(!MobileTogetherWorkingActivity.hasMediaReadPermission(activity))
		{
			MobileTogetherWorkingActivity.requestMediaReadPermission(activity, Integer.MAX_VALUE);
			Toast.makeText(activity, "No Read External Storage permission", Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded while parsing this external file.
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(new File(getDevServersXmlPath())).getDocumentElement();
			if(root != null && root.getTagName().equals("Root"))
			{
				for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
				{
					if(child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals("Server"))
					{
						Element element = (Element) child;
						addOrUpdateServer(element.getAttribute("name"), element.getAttribute("address"), element.getAttribute("port"),
								element.getAttribute("user"), element.getAttribute("ssl").equals("1"));
					}
				}
			}
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		saveSettings(true);
	}

	/**
	 * Out-of-range positions are ignored; the choice is not saved until saveSettings runs.
	 */
	public void selectServerAt(int index)
	{
		if(index >= 0 && index < servers.size())
		{
			setCurrentServer(servers.get(index));
		}
	}

	/**
	 * Saves only when the value changes.
	 */
	public void setReloadWorkflowsOnStartup(boolean reloadWorkflowsOnStartup)
	{
		if(this.reloadWorkflowsOnStartup != reloadWorkflowsOnStartup)
		{
			this.reloadWorkflowsOnStartup = reloadWorkflowsOnStartup;
			saveSettings(true);
		}
	}

	/**
	 * Changes only the in-memory current server; saveSettings persists it as LastServer.
	 */
	public void setCurrentServer(ServerEntry server)
	{
		if(server != null && !server.equals(currentServer))
		{
			currentServer = server;
		}
	}

	public void setLastActiveDesignFileTab(int lastActiveDesignFileTab)
	{
		this.lastActiveDesignFileTab = lastActiveDesignFileTab;
	}

	public void setShowWorkflowsInListView(boolean showWorkflowsInListView)
	{
		if(showWorkflowsInListView != this.showWorkflowsInListView)
		{
			this.showWorkflowsInListView = showWorkflowsInListView;
			saveSettings(true);
		}
	}

	/**
	 * The live list; changes to it change the settings.
	 */
	ArrayList<ServerEntry> getServerList()
	{
		return servers;
	}

	public ServerEntry findServerByName(String name)
	{
		if(name != null)
		{
			for(ServerEntry s : servers)
			{
				if(name.equals(s.name))
				{
					return s;
				}
			}
		}
		return null;
	}

	public void setLastStartedAppVersion(int lastStartedAppVersion)
	{
		this.lastStartedAppVersion = lastStartedAppVersion;
	}

	/**
	 * Overwrites server s and file f with the app's fixed server, port, SSL and trial flags,
	 * deployment path and timeout, and clears f's name, description and favorite. Credentials are
	 * cleared only when server access is always anonymous. The stored design content files of f
	 * are deleted.
	 */
	void applyAppServer(ServerEntry s, DesignFile f)
	{
		MobileTogetherAppBase oApp = MobileTogetherAppBase.GetInstance();

		s.name = "Server";
		s.address = oApp.GetServerAddress();
		s.port = Integer.toString( oApp.GetServerPort() );
		s.useSsl = oApp.GetServerUsesSsl();
		s.embeddedServer = oApp.IsTrialRunOnClient();
		if(oApp.GetIsServerAccessAlwaysAnonymous())
		{
			s.username = "";
			s.password = "";
		}

		f.fileName = "";
		f.path = oApp.GetWorkflowDeploymentPath();
		f.timeoutSeconds = oApp.GetClientTimeout();
		f.description = "";
		f.favorite = false;

		s.deleteDesignFileContent( f );
	}

	public ServerEntry getServerAt(int index)
	{
		return index >= 0 && index < servers.size() ? servers.get(index) : null;
	}

	/**
	 * A server without a folder index gets one; the first server added to an empty list with no
	 * current server also becomes current.
	 */
	public void addServer(ServerEntry server)
	{
		if(server.index < 0)
		{
			server.index = nextServerIndex();
		}
		if(servers.isEmpty() && currentServer == null)
		{
			currentServer = server;
		}
		servers.add(server);
	}

	/**
	 * Creates an empty server with a fresh folder index and adds it, without saving.
	 */
	ServerEntry createServer()
	{
		ServerEntry server = new ServerEntry();
		server.index = nextServerIndex();
		addServer(server);
		return server;
	}

	void removeServerByName(String name)
	{
		ServerEntry server = findServerByName(name);
		removeServer(server, true);
	}

	/**
	 * Checks whether the server is current before removing it; the current server then falls back
	 * to the first remaining one, or null when none is left. Its files and folder are deleted
	 * before removal.
	 */
	void removeServer(ServerEntry server, boolean save)
	{
		if(server != null)
		{
			boolean current = server.equals(getCurrentServer());
			server.deleteData();
			servers.remove(server);
			if(current)
			{
				if(servers.size() > 0)
				{
					currentServer = servers.get(0);
				}
				else
				{
					currentServer = null;
				}
			}
			if(save)
			{
				saveSettings(true);
			}
		}
	}

	/**
	 * Searches all servers for the given DesignFile object using equals; null when none holds it.
	 */
	public ServerEntry findServerOfFile(DesignFile file)
	{
		if(file != null)
			for(ServerEntry server: servers)
				for(DesignFile f: server.designFiles)
				{
					if(f.equals(file))
					{
						return server;
					}
				}
		return null;
	}

	/**
	 * Empty list when there is no current server; otherwise the same list that getDesignFiles
	 * returns.
	 */
	public ArrayList<DesignFile> getFilesForServer(boolean favoritesOnly)
	{
		ArrayList<DesignFile> files = new ArrayList<>();
		ServerEntry server = getCurrentServer();
		if(server != null)
		{
			files = server.getDesignFiles( favoritesOnly );
		}
		return files;
	}
	
	// infos holds pairs of server name and design file path
	public ArrayList<DesignFile> getFilesByNames(String[] infos, MobileTogetherAsyncTask task)
	{
		int count = infos != null ? infos.length / 2 : 0;
		ArrayList<DesignFile> files = new ArrayList<>(count);

		if(infos != null && infos.length > 0)
		{
			String prev_server = "";
			for(ServerEntry server: servers)
			{
				for(DesignFile file: server.designFiles)
				{
					boolean found = false;
					for(int i = 0; !found && i < infos.length; i += 2)
						if(infos[i + 0].equals(server.name) && infos[i + 1].equals(file.path) && (task == null || !task.matchesDesign( server, file ) ) )
						{
							if(!prev_server.equals(server.name))
							{
								files.add(new PathOnlyDesignFile(server.name));
								prev_server = server.name;
							}
							files.add(file);
							--count;
							if(count <= 0)
							{
								return files;
							}
							found = true;
						}
				}
			}
		}
		return files;
	}

	boolean hasFile(String serverName, String designFilePath)
	{
		ServerEntry server = findServerByName(serverName);
		return server != null && server.findFileByName(designFilePath) != null;
	}

	/**
	 * Logs each directory, then recurses into its entries; listFiles can return null, which is
	 * skipped.
	 */
	static void logDirTree(File start)
	{
		File[] files;
		if(start.isDirectory())
		{
			MobileTogetherActivityBase.LogI("Directory", start.getAbsolutePath());
			files = start.listFiles();
			if(files != null)
				for(File f: files)
				{
					logDirTree(f);
				}
		}
		else MobileTogetherActivityBase.LogI("File", start.getAbsolutePath());
	}

	/**
	 * One cached colour array per orientation, so orientation must be 0, 1 or 2.
	 */
	private static int[][] colorCache = { null, null, null};

	/**
	 * Returns the cached array when present. Otherwise it needs at least 21 stored values and
	 * reads exactly 21; with fewer it returns null without caching, so the next call reads the
	 * store again.
	 */
	static synchronized int[] loadColors(Context context, int orientation)
	{
		if(colorCache[orientation] != null)
		{
			return colorCache[orientation];
		}

		SharedPreferences settings = context.getSharedPreferences("MobileTogetherRGBValuesOfControls_" + orientation, Context.MODE_PRIVATE);
		int count = settings.getInt("rgbValues", 0);
		if(count < 21)
		{
			return null;
		}

		colorCache[orientation] = new int[21];
		for(int i = 0; i < 21; ++i)
		{
			colorCache[orientation][i] = settings.getInt("rgb" + i, 0);
		}

		return colorCache[orientation];
	}

	/**
	 * Skips writing when the values equal the cached array. Otherwise it clears the orientation's
	 * store and writes the count followed by each value under "rgb<i>"; the cache is not changed
	 * here.
	 */
	static void saveColors(Context context, int[] values, int orientation)
	{
		if(values != null)
		{
			if(Arrays.equals(colorCache[orientation], values))
			{
				return;
			}

			SharedPreferences oSettings = context.getSharedPreferences("MobileTogetherRGBValuesOfControls_" + orientation, Context.MODE_PRIVATE);
			SharedPreferences.Editor oEditor = oSettings.edit();

			oEditor.clear();

			oEditor.putInt("rgbValues", values.length);
			for(int i = 0; i < values.length; ++i)
			{
				oEditor.putInt("rgb" + i, values[i]);
			}
			oEditor.commit();
		}
	}

	/**
	 * Size of a 65-unit square in pixels at the current scaled density, rounded: scaledDensity 1.5
	 * gives 97.5 + 0.5 = 98. Without a context it returns 96 without caching, so a later call can
	 * still compute the real value.
	 */
	static int getScaledDensityPx()
	{
		if(cachedDensityPx == -1)
			if(MobileTogetherActivityBase.s_m_oApplicationContext == null)
			{
				return DEFAULT_DENSITY;
			}
			else
			{
				float density = MobileTogetherActivityBase.s_m_oApplicationContext.getResources().getDisplayMetrics().scaledDensity;
				cachedDensityPx = (int)(density * 65.0f + 0.5f);
			}
		return cachedDensityPx;
	}

	/**
	 * True once getInstance or setInstance has stored an instance and reinitialize has not cleared
	 * it.
	 */
	static boolean isInitialized()
	{
		return instance != null;
	}
}
