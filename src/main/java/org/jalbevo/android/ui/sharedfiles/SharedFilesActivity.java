package org.jalbevo.android.ui.sharedfiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.util.ArrayList;
import java.util.List;

import org.jalbevo.android.R;
import org.jalbevo.android.ui.WPActionBarActivity;

public class SharedFilesActivity extends WPActionBarActivity {
	
	private SharedFilesListFragment sharedFilesListFragment = null;
	public Spinner sharedFilesPathSelector = null;
	private DbxAccountManager dbxAccountManager = null;
	private DbxAccount dbxAccount = null;
	public DbxFileSystem dbxFileSystem = null;
	public DbxPath dbxCurrentPath = null;
	
	private List<String> dbxFoldersPathList = null;
	private ProgressDialog progressDialog = null;
	private boolean dbxAuthenticated = false;
	/**
     * Devuelve esta actividad.
     */
	private Activity getActivity() {
		return this;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	dbxAccountManager = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    	// Set current screen layout
    	createMenuDrawer(R.layout.shared_files_activity);
    	
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        
        setTitle(R.string.shared_files);
        
        final FragmentManager fm = getSupportFragmentManager();
		
		sharedFilesListFragment = (SharedFilesListFragment) fm.findFragmentById(R.id.sharedFilesListFragment);
		
		// Obtener el Spinner
		sharedFilesPathSelector = (Spinner) findViewById(R.id.sharedFilesPathSelector);
		sharedFilesPathSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				if (position > -1 && dbxFoldersPathList != null) {					
					// Spinner entries are stored without the "/Ficheros Compartidos" prefix, which
					// is restored here. position indexes dbxFoldersPathList, so the list and the
					// adapter array must stay in the same order.
					dbxCurrentPath = new DbxPath("/Ficheros Compartidos" + dbxFoldersPathList.get(position));
					sharedFilesListFragment.bindListAdapterAndRefreshList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// no hacer nada
			}
		});

		dbxAuthenticated = false;
		processDropboxRequest();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 86 is the request code that processDropboxRequest passes to startLink. Both places must
        // use the same value.
        switch (requestCode) {
            // Código de petición de vinculación con Dropbox
            case 86: {
                if (resultCode == Activity.RESULT_OK) {
            		// After a successful link, processDropboxRequest runs again, now finds the
            		// linked account and starts the sync.
            		dbxAuthenticated = true;
        			processDropboxRequest();
                } else {
                	dbxAuthenticated = false;
                	dbxAccount = null;
                	dbxCurrentPath = null;
                    // El usuario canceló la autenticación en Dropbox.
    				Toast.makeText(this, getString(R.string.error_dropBox_not_linked), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * A fin de utilizar el SDK de Dropbox, su app debe desplazar al usuario a 
     * Dropbox para solicitar acceso. Este proceso se llama vincular.
     * Iniciar vinculación llamando a startLink.
     * Este método simplemente verifica si hay una cuenta de Dropbox vinculada y si no hay ninguna, invoca a startLink().
     */
    private void processDropboxRequest() {
		// Comprobar si ya se ha vinculado una cuenta
		dbxAccount = dbxAccountManager.getLinkedAccount();
		if (dbxAccount == null) {
			// No hay ninguna cuenta vinculada; iniciar el proceso para vincular con una usando un Intent
			dbxAccountManager.startLink(getActivity(), 86);
		} else {
			// awaitFirstSync and the folder walk block, so they run off the UI thread while the
			// progress dialog set up in onPreExecute is shown.
			new AsyncTask<Void, Void, Void>() {
				private Exception error = null;

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(getActivity(), "Dropbox", getString(R.string.ui_dialog_dropBox_syncing));
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						dbxFileSystem = DbxFileSystem.forAccount(dbxAccount);
		            	// Sincronizar todos los archivos
		            	dbxFileSystem.awaitFirstSync();
		            	
		            	dbxCurrentPath = new DbxPath("/Ficheros Compartidos");
		            	// Recorrer las carpetas compartidas
		            	dbxFoldersPathList = new ArrayList<String>();
		            	populateSharedFoldersList("/Ficheros Compartidos");
		            	
            			// The adapter gets an array copy taken after the recursive walk has
            			// finished, so later changes to the list do not reach the spinner.
            			final ArrayAdapter<String> dbxFolderPathListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.shared_files_spinner_item, dbxFoldersPathList.toArray(new String[0]));
            			// Especificar el layout a utilizar cuando se revele la lista de opciones
            			dbxFolderPathListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		            
            			// The spinner must be touched on the UI thread. Selecting position 0, the
            			// root "/", fires onItemSelected and loads the root folder.
            			getActivity().runOnUiThread(new Runnable() {
            				@Override
            				public void run() {
	    		            	sharedFilesPathSelector.setAdapter(dbxFolderPathListAdapter);
	    		            	sharedFilesPathSelector.setSelection(0);
            				}
            			});
					} catch (DbxException e) {
						error = e;
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// onDestroy has already dismissed and cleared the dialog when the screen was left.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (error != null) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}
    
    /**
     * Walks the folder tree depth-first and lists each folder without the "/Ficheros Compartidos"
     * prefix. For example, "/Ficheros Compartidos/A/B" is listed as "/A/B", and "/" is added only
     * for the top call. A DbxException stops the walk at that level but keeps entries already
     * added. The toast is posted to the UI thread because this runs in the background.
     */
    private void populateSharedFoldersList(String path) {
    	try {
    		if ("/Ficheros Compartidos".equals(path)) {
        		dbxFoldersPathList.add("/");
    		}
    		
    		List<DbxFileInfo> dbxContent = dbxFileSystem.listFolder(new DbxPath(path));
    		for (DbxFileInfo dbxFileInfo : dbxContent) {
				if (dbxFileInfo.isFolder) {
					String currentFolderPath = path + "/" + dbxFileInfo.path.getName();
					// Only the leading prefix is removed: a nested folder may have the same name.
					dbxFoldersPathList.add(currentFolderPath.substring("/Ficheros Compartidos".length()));
					populateSharedFoldersList(currentFolderPath);
				}
			}    		
    	} catch (final DbxException e) {
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        // Crear el menú inflater para inflar el menú básico.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.shared_files, menu);
        
        return true;
    }
    
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		// The dialog is dismissed only while showing, so it is not left attached to a destroyed
		// activity.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
