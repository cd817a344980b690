package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Browses the device's directories to open or save a file. Extras: "OpenMode" (true to open, false
 * to save), "CurrentDirectory" (where to start), "FileExtensionsLowerCase" (the extensions shown,
 * separated by ';' or ','; empty shows all files) and "SaveFileName" (the proposed name when
 * saving). A chosen file is returned with RESULT_OK and its file Uri as the result's data, which
 * is what onActivityResult reads with data.getData(); backing out returns RESULT_CANCELED.
 */
public class MobileTogetherOpenOrSaveFileActivity extends MobileTogetherActivityBase {

	/**
	 * Label of the list entry that leads to the parent directory.
	 */
	static final String PARENT_DIRECTORY = "..";

	boolean openMode = true;
	File currentDirectory = null;
	String[] fileExtensions = new String[0];

	TextView directoryView = null;
	EditText fileNameEdit = null;
	ArrayAdapter<String> entriesAdapter = null;
	// The files and directories behind the list entries, in the same order.
	final ArrayList<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		openMode = intent.getBooleanExtra("OpenMode", true);
		String directory = intent.getStringExtra("CurrentDirectory");
		// A missing or empty "CurrentDirectory" starts in the app's files directory.
		currentDirectory = new File(directory != null && directory.length() > 0 ? directory : getFilesDir().getAbsolutePath());
		String extensions = intent.getStringExtra("FileExtensionsLowerCase");
		if (extensions != null && extensions.trim().length() > 0)
			fileExtensions = extensions.trim().split("\\s*[;,]\\s*");
		String saveFileName = intent.getStringExtra("SaveFileName");

		// The screen is built in code: the directory, for saving the file name and button, then
		// the list of entries.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = getDpToPx(8.0f);
		layout.setPadding(padding, padding, padding, padding);

		directoryView = new TextView(this);
		layout.addView(directoryView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (!openMode) {
			LinearLayout saveRow = new LinearLayout(this);
			saveRow.setOrientation(LinearLayout.HORIZONTAL);
			fileNameEdit = new EditText(this);
			fileNameEdit.setSingleLine(true);
			fileNameEdit.setText(saveFileName != null ? saveFileName : "");
			saveRow.addView(fileNameEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			Button saveButton = new Button(this);
			saveButton.setText(android.R.string.ok);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = fileNameEdit.getText().toString().trim();
					// Nothing is returned until a name has been entered.
					if (name.length() > 0)
						returnFile(new File(currentDirectory, name));
				}
			});
			saveRow.addView(saveButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(saveRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		ListView listView = new ListView(this);
		entriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(entriesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes entries, because entries and the adapter are filled in the same
				// order.
				File entry = entries.get(position);
				// Directories open in place. When saving, clicking a file only proposes its name.
				if (entry.isDirectory())
					showDirectory(entry);
				else if (openMode)
					returnFile(entry);
				else
					fileNameEdit.setText(entry.getName());
			}
		});
		// Height 0 with weight 1 lets the list take the space left below the other rows.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		setContentView(layout);
		showDirectory(currentDirectory);
	}

	/**
	 * Lists the parent directory (when there is one), then the subdirectories, then the files with
	 * a matching extension, each group sorted by name without regard to case.
	 */
	void showDirectory(File directory) {
		currentDirectory = directory;
		directoryView.setText(directory.getAbsolutePath());

		ArrayList<File> directories = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		File[] children = directory.listFiles();
		// listFiles returns null when the directory cannot be read; only the parent entry is shown
		// then.
		if (children != null) {
			// Sorted once before splitting, so both groups keep name order.
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File child : children) {
				if (child.isDirectory())
					directories.add(child);
				else if (matchesExtension(child.getName()))
					files.add(child);
			}
		}

		entries.clear();
		entriesAdapter.clear();
		// A root directory has no parent and gets no ".." entry.
		File parentDirectory = directory.getParentFile();
		if (parentDirectory != null) {
			entries.add(parentDirectory);
			entriesAdapter.add(PARENT_DIRECTORY);
		}
		for (File d : directories) {
			entries.add(d);
			// The trailing separator marks directories in the list.
			entriesAdapter.add(d.getName() + File.separator);
		}
		for (File f : files) {
			entries.add(f);
			entriesAdapter.add(f.getName());
		}
		entriesAdapter.notifyDataSetChanged();
	}

	boolean matchesExtension(String fileName) {
		if (fileExtensions.length == 0)
			return true;
		// Locale.ROOT keeps locale case rules out of the match. The extensions are expected in
		// lower case already.
		String lowerName = fileName.toLowerCase(Locale.ROOT);
		for (String extension : fileExtensions) {
			String ext = extension.startsWith(".") ? extension.substring(1) : extension;
			// A leading dot is optional, so ".pdf" and "pdf" both match "Report.PDF". An empty
			// extension, as left by ";;", matches every file.
			if (ext.length() == 0 || lowerName.endsWith("." + ext))
				return true;
		}
		return false;
	}

	void returnFile(File file) {
		Intent result = new Intent();
		result.setData(Uri.fromFile(file));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Backing out explicitly reports no file chosen.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
