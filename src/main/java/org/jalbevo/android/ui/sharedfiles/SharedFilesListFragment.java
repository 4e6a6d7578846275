/*
 * Lists the entries of the Dropbox folder that the parent SharedFilesActivity points at, and
 * downloads a tapped file so it can be opened in another app. bindListAdapterAndRefreshList reads
 * the activity's file system and current path, splits files from folders and binds a new
 * SharedFilesAdapter. Tapping a folder moves the activity's path and path selector and rebinds;
 * tapping a file opens a context menu. The menu item starts an AsyncTask that waits for sync,
 * copies the file's read stream to external storage or the app cache with percent progress on a
 * dialog, then offers a view chooser.
 */
package org.jalbevo.android.ui.sharedfiles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalbevo.android.Config;
import org.jalbevo.android.R;
import org.jalbevo.android.contentprovider.CacheFileProvider;
import org.jalbevo.android.util.DeviceUtils;
import org.jalbevo.android.util.DropboxUtils;
import org.jalbevo.android.util.StringUtils;

public class SharedFilesListFragment extends ListFragment {
	
	private SharedFilesAdapter sharedFilesAdapter = null;
	private List<DbxFileInfo> dbxSharedFilesList = null;
	/**
	 * Assigned in onResume; while it is null, bindListAdapterAndRefreshList treats the folder as
	 * unknown and binds an empty list.
	 */
	private SharedFilesActivity parentActivity = null;
	/**
	 * Set by a row tap and read by the context menu, the menu handler and the download task;
	 * onPostExecute clears it unless the activity is already gone.
	 */
	private DbxFileInfo selectedDbxFileInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindListAdapterAndRefreshList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		parentActivity = (SharedFilesActivity) getActivity();
	}

	public void bindListAdapterAndRefreshList() {		
		ListView lv = getListView();
		
		// The old adapter wraps the previous list, so it is invalidated and unbound before a new
		// list and adapter replace it.
		if (sharedFilesAdapter != null) {
			sharedFilesAdapter.notifyDataSetInvalidated();
			setListAdapter(null);
		}
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setDivider(getResources().getDrawable(
				R.drawable.list_divider));
		lv.setDividerHeight(1);
		
		// The menu only gets item id 0 while a row is selected; with no selection it stays empty.
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (selectedDbxFileInfo != null) {
					menu.setHeaderTitle(getResources().getText(R.string.context_menu_header));
					menu.add(0, 0, 0, getResources().getText(R.string.context_menu_open_resource));
				}
			}
		});

		try {
			if (parentActivity != null && parentActivity.dbxCurrentPath != null
					&& parentActivity.dbxFileSystem != null) {
				dbxSharedFilesList = new ArrayList<DbxFileInfo>();
				List<DbxFileInfo> dbxFoldersList = null;
				
				// listFolder can throw DbxException; the catch below shows its message and an
				// empty list is bound.
				for (DbxFileInfo dbxFileInfo : parentActivity.dbxFileSystem.listFolder(parentActivity.dbxCurrentPath)) {
					if (dbxFileInfo.isFolder) {
						if (dbxFoldersList == null) {
							dbxFoldersList = new ArrayList<DbxFileInfo>();
						}
						dbxFoldersList.add(dbxFileInfo);
					} else {
						dbxSharedFilesList.add(dbxFileInfo);
					}
				}
				
				if (dbxSharedFilesList != null && dbxSharedFilesList.size() == 0) {
					// Strips the share root, e.g. "/Ficheros Compartidos/Actas" gives "/Actas" and
					// the root itself gives an empty string.
					String dbxPath = parentActivity.dbxCurrentPath.toString().substring("/Ficheros Compartidos".length()).trim();
					// Folders are shown only at the root and only when it holds no plain files;
					// any other empty folder shows a toast with {0} replaced by the relative path.
					if (StringUtils.isEmptyOrNull(dbxPath) && dbxFoldersList != null && dbxFoldersList.size() > 0) {
						dbxSharedFilesList.addAll(dbxFoldersList);
					} else {
						Toast.makeText(getActivity(), getString(R.string.empty_dropbox_folder_error).replace("{0}", dbxPath), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				dbxSharedFilesList = null;
			}
		} catch (DbxException e) {
			dbxSharedFilesList = null;
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Ensures the adapter always gets a non-null list, even after an exception or without a
		// parent activity.
		if (dbxSharedFilesList == null) {
			dbxSharedFilesList = new ArrayList<DbxFileInfo>();
		}
		sharedFilesAdapter = new SharedFilesAdapter(getActivity(), dbxSharedFilesList);
		setListAdapter(sharedFilesAdapter);
		sharedFilesAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for any item while a row is selected, and false otherwise so the event can
		// go on to other handlers.
		if (selectedDbxFileInfo != null) {
			final int menuItemID = item.getItemId();
			switch (menuItemID) {
			// Ids 0, 1 and 2 all start the same download; only id 0 does anything with the file in
			// onPostExecute.
			case 0:
			case 1:
			case 2:
				new AsyncTask<Void, Integer, Void>() {
					private Exception error = null;
					private ProgressDialog pd = null;
					private File downloadPath = null;
					private boolean isInternalStorage = false;
					private DbxFile downloadFile = null;
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						pd = new ProgressDialog(getActivity());
						pd.setTitle(getString(R.string.progressdialog_wait_title));
						pd.setMessage(getString(R.string.progressdialog_starting_download));
						pd.setIndeterminate(false);
						// Max 100 matches the whole percentages passed to publishProgress.
						pd.setMax(100);
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.show();
						
						// Runs on the UI thread before doInBackground; downloadPath and
						// isInternalStorage are read later by both doInBackground and
						// onPostExecute.
						downloadPath = createExternalDownloadStorage ();
					}
					
					// Chooses the target folder: mounted storage with free space and an existing
					// or creatable download folder gives the external path; mounted but full, or
					// mkdirs failing, gives the cache dir as is; read-only or absent storage
					// clears the cache dir first and uses it.
					private File createExternalDownloadStorage () {
						String state = Environment.getExternalStorageState();

						if (Environment.MEDIA_MOUNTED.equals(state)) {
							// Check if there is any free space on external storage
							File externalStorage = Environment.getExternalStorageDirectory();
							StatFs stats = new StatFs(externalStorage.getAbsolutePath());
							// Casting to long before multiplying avoids int overflow, e.g.
							// 1,000,000 blocks of 4096 bytes is about 4.1e9 bytes.
							long availSize = (long) stats.getAvailableBlocks() * stats.getBlockSize();
							if (availSize > 0) {
								// Create download folder
								File deviceDownloadPath = new File(Config.EXTERNAL_STORAGE_DOWNLOAD_PATH);
								if (deviceDownloadPath.exists()) {
									isInternalStorage = false;
									return new File(Config.EXTERNAL_STORAGE_DOWNLOAD_PATH);
								} else {
									if (deviceDownloadPath.mkdirs()) {
										isInternalStorage = false;
										return new File(Config.EXTERNAL_STORAGE_DOWNLOAD_PATH);
									}
								}
							}

							isInternalStorage = true;
							return getActivity().getCacheDir();
						} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							// Clear all temporary files from application cache directory
							for (File tempFile : getActivity().getCacheDir().listFiles()) {
								tempFile.delete();
							}
							
							isInternalStorage = true;
							return getActivity().getCacheDir();
						} else {
							// Clear all temporary files from application cache directory
							for (File tempFile : getActivity().getCacheDir().listFiles()) {
								tempFile.delete();
							}
							
							isInternalStorage = true;
							return getActivity().getCacheDir();
						}
					}
					
					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						pd.setProgress(values[0]);
					}
					
					@Override
					protected Void doInBackground(Void... params) {				
						String filename = selectedDbxFileInfo.path.getName();
						// The path is rebuilt from the current folder and the name, e.g.
						// "/Ficheros Compartidos/Actas" plus "acta.pdf".
						DbxPath dropboxPath = new DbxPath(parentActivity.dbxCurrentPath + "/" + filename);
						FileInputStream is = null;
						FileOutputStream os = null;
					    try {
					    	downloadFile = parentActivity.dbxFileSystem.open(dropboxPath);
					    	
							DbxFileStatus dbxStatus = downloadFile.getSyncStatus();
							// For an out-of-date file all syncing is waited for, so that the newer
							// version is cached, before the file is updated and read.
							if (!dbxStatus.isLatest) {
								showTitle(parentActivity.getString(R.string.progressdialog_download_title), false);
								syncDropbox(parentActivity.dbxFileSystem);
								downloadFile.update();
								downloadFile.getNewerStatus();
							}	
							
							// Writes to the folder chosen in onPreExecute under the same name,
							// overwriting any earlier copy.
							os = new FileOutputStream(downloadPath.getAbsolutePath() + "/" + filename);
							DbxFile.Listener listener = new DbxFile.Listener() {
								@Override
								public void onFileChange(DbxFile file) {
									try {
										DbxFileStatus status = file.getSyncStatus();
										// Multiplying before dividing keeps integer precision,
										// e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
										publishProgress((int) ((status.bytesTransferred * 100) / status.bytesTotal));
									} catch (Exception e) {
										// A failure here is stored rather than thrown, which then
										// skips the copy below.
										error = e;
									}
								}
							};
							
							// The listener is attached only around getReadStream, so its
							// percentages cover the fetch; the copy loop later restarts the bar
							// from zero.
							downloadFile.addListener(listener);
					    	showTitle(parentActivity.getString(R.string.progressdialog_download_title), false);
							is = downloadFile.getReadStream();
							downloadFile.removeListener(listener);
							
							
							// Also set by the listener, so a status read failure during the fetch
							// stops the copy.
							if (error == null) {
								showTitle(parentActivity.getString(R.string.progressdialog_synchronizing_download_title), true);

								long totalDownloadedBytes = 0;
								// Copies in 1024-byte chunks with a percentage per chunk, e.g. a
								// 3072-byte file reports 33, 66 and 100.
								byte[] buffer = new byte[1024];
								int bufferLength = 0; // used to store a temporary size of the buffer
								
								while ( (bufferLength = is.read(buffer)) != -1) 
								{
										totalDownloadedBytes += bufferLength;
										publishProgress((int) ((totalDownloadedBytes * 100) / downloadFile.getInfo().size));
										os.write(buffer, 0, bufferLength);
								}
								
								os.flush();
							}
						} catch (DbxException e) {
							error = e;
						} catch (IOException e) {
							error = e;
						} finally {
							// Streams are closed here, but downloadFile itself stays open until
							// onPostExecute closes it on the UI thread.
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									// Do nothing
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									// Do nothing
								}
							}
						}
						
						// The outcome travels in the task's fields error, downloadPath and
						// isInternalStorage, not in the result.
						return null;
					}
					
					private void syncDropbox(DbxFileSystem dbxFs) throws DbxException {
						// Loops without pausing until no sync is in progress, and rethrows the
						// first failure it sees, also one that ended the sync.
						DbxSyncStatus status;
						do {
							status = dbxFs.getSyncStatus();
							DbxException e = status.anyFailure();
							if (e != null) {
								throw e;
							}
						} while (status.anyInProgress());
					}
					
					private void showTitle(final String title, final boolean reset) {
				        // ProgressDialog is touched on the UI thread, because this is called from
				        // doInBackground. The fragment may have left its activity by then.
				        parentActivity.runOnUiThread(new Runnable() {
				            public void run() {
				            	pd.setTitle(title);
				            	if (reset) {
				            		pd.setProgress(0);
				            	}
				            }
				        });
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Closed whether or not the download failed, and before the activity check
						// so an early return still releases it.
						if (downloadFile != null) {
							downloadFile.close();
							downloadFile = null;
						}
						// Left or rotated while downloading: the dialog's window and the activity
						// are gone, and there is nothing to open the file from.
						if (getActivity() == null) {
							return;
						}
						pd.dismiss();
						if (error == null) {
							// Rebuilt the same way doInBackground built the output name.
							String filePath = downloadPath.getAbsolutePath() + "/" + selectedDbxFileInfo.path.getName(); 		
							File fileToOpen = new File(filePath);
							
							switch (menuItemID) {
							case 0:				
								// E.g. "Informe.PDF" gives "pdf"; a name with no dot gives null,
								// and then no chooser is shown.
								String fileExtension = getFileExtension(selectedDbxFileInfo.path.getName());
								
								if (StringUtils.isNotEmptyOrNull(fileExtension)) {
									MimeTypeMap mime = MimeTypeMap.getSingleton();
									// Returns null for an extension the map does not know; the
									// intent is still sent with that type.
									String type = mime.getMimeTypeFromExtension(fileExtension);
									
									Intent intent = new Intent(Intent.ACTION_SEND);
									// The ACTION_SEND given to the constructor is replaced here,
									// so the chooser offers viewers.
									intent.setAction(Intent.ACTION_VIEW);
									if (isInternalStorage) {
										// Files in the app's private cache are exposed through
										// CacheFileProvider by appending the name to its content
										// URI; external files use a plain file URI.
										intent.setDataAndType(Uri.parse(CacheFileProvider.CONTENT_URI + selectedDbxFileInfo.path.getName()), type);
									} else {
										intent.setDataAndType(Uri.fromFile(fileToOpen), type);
									}
									
									startActivity(Intent.createChooser(intent, getString(R.string.open_with_text)));
								}
								
								// For external storage the saved location is shown, even when no
								// extension allowed a chooser.
								if (!isInternalStorage) {
									Toast.makeText(getActivity(), "Fichero disponible en:\n" + filePath, Toast.LENGTH_LONG).show();
								}
								break;
							default:
								break;
							}
						} else {
							Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
						}
						
						// Cleared so the context menu stays empty until the next row tap.
						selectedDbxFileInfo = null;
					}
				}.execute();
				break;
			default:
				break;
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Marks the tapped row in single-choice mode before choosing between folder navigation and
		// the file menu.
		l.setItemChecked(position, true);
		selectedDbxFileInfo = sharedFilesAdapter.getItem(position);
		
		if (selectedDbxFileInfo.isFolder) {
			// Folders are listed only at the root, so a folder's path is always one level below
			// "/Ficheros Compartidos". The selector also lists nested folders, so the folder is
			// found there by its path, not by its row.
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> pathsAdapter = (ArrayAdapter<String>) parentActivity.sharedFilesPathSelector.getAdapter();
			// E.g. a folder named "Actas" is looked up in the selector as "/Actas".
			parentActivity.sharedFilesPathSelector.setSelection(pathsAdapter.getPosition("/" + selectedDbxFileInfo.path.getName()));
			parentActivity.dbxCurrentPath = new DbxPath("/Ficheros Compartidos/" + selectedDbxFileInfo.path.getName());
			bindListAdapterAndRefreshList();
		} else {
			// Shows the menu built by the listener set in bindListAdapterAndRefreshList, now that
			// a file is selected.
			getActivity().openContextMenu(v);
		}
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		  if (outState.isEmpty()) {
		    // Keep the saved state bundle from being empty
		    outState.putBoolean("bug_19917_fix", true);
		  }
		  super.onSaveInstanceState(outState);
	}
	
	/**
	 * Binds DbxFileInfo entries to shared_documents_row; super.getView fills R.id.filename with
	 * toString, which getView then overwrites with the entry's name and icon.
	 */
	public class SharedFilesAdapter extends ArrayAdapter<DbxFileInfo> {
		
		public SharedFilesAdapter(Context context, List<DbxFileInfo> sharedFilesInfo) {
			super(context, R.layout.shared_documents_row, R.id.filename, sharedFilesInfo);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			DbxFileInfo sharedFileInfo = getItem(position);
			// The holder is cached in the row's tag, so findViewById runs once per row view and
			// recycled rows reuse it.
			SharedFilesViewHolder sharedFileHolder = (SharedFilesViewHolder) row.getTag();
			
			if (sharedFileHolder == null) {
				sharedFileHolder = new SharedFilesViewHolder(row);
				row.setTag(sharedFileHolder);
			}
			
			sharedFileHolder.filename.setText(sharedFileInfo.path.getName());
			sharedFileHolder.filename.setCompoundDrawablePadding(5);
			sharedFileHolder.filename.setCompoundDrawablesWithIntrinsicBounds(
					DropboxUtils.iconNameDrawable(sharedFileInfo.iconName), 0, 0, 0);
		    sharedFileHolder.time.setText(formatDate(sharedFileInfo.modifiedTime.getTime()));
		    
		    // Visibility is set in both branches because a recycled row may come from a folder or
		    // from a file.
		    if (sharedFileInfo.isFolder) {
		    	sharedFileHolder.size.setVisibility(View.GONE);
		    } else {
		    	sharedFileHolder.size.setVisibility(View.VISIBLE);
		    	sharedFileHolder.size.setText(DeviceUtils.toUnits(sharedFileInfo.size));
		    }
			
			return row;
	    }
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	private String formatDate(long dateMs) {
        // Combined flags show date, abbreviated month, time and year.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(getActivity().getApplicationContext(), dateMs, flags);
    }
	
	/**
	 * Takes the text after the last dot, cut at "?", "%" or "/" and lower-cased, e.g.
	 * "foto.JPG?dl=1" gives "jpg" and "a.b%20c" gives "b"; no dot gives null.
	 */
	private String getFileExtension (String str) {
		if (str.indexOf("?") > -1) {
			str = str.substring(0, str.indexOf("?"));
		}
		
		int lastPoint = str.lastIndexOf(".");
		if (lastPoint == -1) {
			return null;
		}
		
		String ext = str.substring(lastPoint +1);
		
		if (ext.indexOf("%") > -1) {
			ext = ext.substring(0, ext.indexOf("%"));
		}
		
		if (ext.indexOf("/") > -1) {
			ext = ext.substring(0, ext.indexOf("/"));
		}	
		
		return ext.toLowerCase();
	}
	
	/**
	 * Holds the three text views of a row so getView can skip repeated lookups.
	 */
	private class SharedFilesViewHolder {
		public TextView filename = null;
		public TextView time = null;
		public TextView size = null;
		
		public SharedFilesViewHolder(View base) {
			this.filename = (TextView) base.findViewById(R.id.filename);
			this.time = (TextView) base.findViewById(R.id.time);
			this.size = (TextView) base.findViewById(R.id.size);
		}
	}
}
