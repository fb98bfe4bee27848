/*
 * Lets the user either view and edit an existing squad or create a new one, chosen by the
 * "editMode" intent extra, with both modes sharing one layout that has separate view and edit
 * panels. In create mode the Save button builds a Squad from the typed name and the picked
 * contacts, stores it, then writes any chosen photo. In edit mode the title bar button toggles
 * between the read-only panel (editListener) and the edit panel (saveListener), and the
 * add-members button doubles as a delete button while editing. Contact picks and photo picks come
 * back through onActivityResult. The member list in selectedContacts is shared with the list
 * adapter.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.AddressBook;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.SquadPlayersAdapter;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Directory;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.SingleTapCallback;

import java.util.ArrayList;

public class CreateSquadActivity extends Activity implements SingleTapCallback {	
	public static final int REQUEST_PROFILE_PHOTO = 1;	
	private static final int REQUEST_SELECT_CONTACTS = 0;
	
	private Squad squad;
	private User user;
	
	private View editView;
	private View squadView;
	
	private Titlebar titlebar;
	private ImageView coverImageView;
	private Bitmap squadImage;
		
	private ImageView coverThumbImageView;
	private Bitmap squadThumbImage;
		
	private DisplayMetrics metrics;
	
	private ArrayList<SquadContact> selectedContacts;
	private SquadPlayersAdapter adapter;
	private TextView memberCountTextView;
	private Button addMembersButton;
	private EditText squadNameEditText;
	
	private boolean editMode;
	private boolean deleteSquad;
	
	private DBHelper dbHelper;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_squad);
        
        editView = findViewById(R.id.createSquadView);
        squadView = findViewById(R.id.viewSquadView);
        
        metrics = com.draleza.t5s.util.System.getMetrics(this);        
        memberCountTextView = (TextView) findViewById(R.id.memberCountTextView);
        addMembersButton = (Button) findViewById(R.id.addMembersButton);
        squadNameEditText = (EditText) findViewById(R.id.createSquadNameEditText);
        user = App.getInstance().getCurrentUser();
                
        dbHelper = App.getInstance().getDBHelper(); 
        
        Intent intent = getIntent();
        // When the extra is absent the index defaults to 0, so edit mode then opens the user's
        // first squad.
        int squadIndex = intent.getIntExtra("squadIndex", 0);
        editMode = intent.getBooleanExtra("editMode", false);
        deleteSquad = false;
                
        coverImageView = (ImageView) findViewById(R.id.viewSquadBackgroundImageView);
        coverThumbImageView = (ImageView) findViewById(R.id.squadImageView);
        
        if(editMode)
        {
        	App.getInstance().sendScreenView("View Squad");
        	squadView.setVisibility(View.VISIBLE);
        	editView.setVisibility(View.GONE);
        	
        	squad = App.getInstance().getCurrentUser().getSquad(squadIndex);
	        titlebar = new Titlebar(this, findViewById(R.id.createSquadTitlebar), squad.getName().toUpperCase(), 5, 2);        
	        titlebar.setRightText("Edit");
	        titlebar.setRightClickListener(editListener);   
	        
	        // The squad's own contacts back the list, so edit mode starts with the saved members
	        // shown.
	        selectedContacts = squad.getContacts();
	        squadImage = Image.get(squad.getImageUri());          
	        coverImageView.setImageBitmap(squadImage);
        	          
	        // Create mode sets no count here; the count is only written later, by
	        // contactsSelected.
	        updateMemberCount(selectedContacts.size());
        }
        else
        {
        	App.getInstance().sendScreenView("Create Squad");
        	squadView.setVisibility(View.GONE);
        	editView.setVisibility(View.VISIBLE);
        	
        	titlebar = new Titlebar(this, findViewById(R.id.createSquadTitlebar), "Create Squad", 5, 2);        
	        titlebar.setRightText("Save");
	        titlebar.setRightClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) 
				{					
					EditText et = (EditText) findViewById(R.id.createSquadNameEditText);
					String squadName = et.getText().toString();
										
					// An empty name only shows a toast; nothing is saved and the screen stays
					// open.
					if(squadName.length() == 0)
					{
						Toasty.show(CreateSquadActivity.this, "Please enter a squad name");
					}
					else
					{
	            		User user = App.getInstance().getCurrentUser();
	                	Squad squad = new Squad();
	                	squad.setName(squadName);
	                	squad.setContacts(selectedContacts);
	                
	                	squad.setUserId(user.getUserId());
	                	user.addSquad(squad);
	                
	                	// The squad is saved before the images because the file names below are
	                	// built from getDbId.
	                	dbHelper.saveSquad(squad);	                
	                
	                	if(squadImage != null)
	                	{
        					// For example, a squad id of 7 gives "7squad.jpg" and
        					// "7squad_thumb.jpg"; updateSquad then stores both paths.
        					String imageFileName = String.valueOf(squad.getDbId()) + "squad.jpg";
        					String imageThumbFileName = String.valueOf(squad.getDbId()) + "squad_thumb.jpg";
        					
        					Image.save(Directory.ROOT.toString(), imageFileName, squadImage);
        					Image.save(Directory.ROOT.toString(), imageThumbFileName, squadThumbImage);
        					
        					squad.setImageUri(Directory.ROOT.toString() + imageFileName); 
        					squad.setImageThumbUri(Directory.ROOT.toString() + imageThumbFileName); 
        					
        					dbHelper.updateSquad(squad); 
	                	}
	                	
	                	App.getInstance().sendEvent(R.string.category_squads, R.string.action_confirmed, "Squad Created");
	                
	                	finish();            
					}
				}
			});
	        
	        // Create mode starts with an empty list, which must exist before the adapter is built
	        // below.
	        this.selectedContacts = new ArrayList<SquadContact>();
        }
              
        // The adapter is built after both branches so it receives whichever list the chosen mode
        // set up.
        adapter = new SquadPlayersAdapter(this, selectedContacts);
        ListView membersListView = (ListView) findViewById(R.id.squadsMembersListView);
        membersListView.setAdapter(adapter);
    }
	
	/**
	 * Switches to the edit panel, shows the stored thumbnail as a preview, and turns the
	 * add-members button into a delete button.
	 */
	private View.OnClickListener editListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			squadView.setVisibility(View.GONE);
        	editView.setVisibility(View.VISIBLE);
        	
        	titlebar.setRightText("Return");
        	titlebar.setRightClickListener(saveListener);
        	
        	squadThumbImage = Image.get(squad.getImageThumbUri());
        	
        	coverThumbImageView = (ImageView) findViewById(R.id.squadImageView);
        	if(squadThumbImage != null)
        		coverThumbImageView.setImageBitmap(squadThumbImage);
        	// The field is cleared after the preview so saveListener rewrites images only when
        	// squadPhotoSelected has set a new thumbnail.
        	squadThumbImage = null;
        	
        	squadNameEditText.setText(squad.getName());
        	// Any typing relabels the right button "Save"; saveListener removes this watcher again
        	// so repeated edit cycles do not add it twice.
        	squadNameEditText.addTextChangedListener(textChangedListener);
        	
        	addMembersButton.setText("Delete Squad");
        	// While this is true, addMemberClicked opens the delete dialog instead of the contact
        	// picker.
        	deleteSquad = true;  
		}
	};
	
	/**
	 * Writes a newly picked photo, and a changed name if it is non-empty, then returns to the
	 * read-only panel.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			squadNameEditText.removeTextChangedListener(textChangedListener);
			String squadName = squadNameEditText.getText().toString();
								
        	// The image files are overwritten under the same id-based names; the stored paths are
        	// set only when the squad had no image path yet.
        	if(squadThumbImage != null)
        	{
        		String imageFileName = String.valueOf(squad.getDbId()) + "squad.jpg";
					String imageThumbFileName = String.valueOf(squad.getDbId()) + "squad_thumb.jpg";
					
					Image.save(Directory.ROOT.toString(), imageFileName, squadImage);
					Image.save(Directory.ROOT.toString(), imageThumbFileName, squadThumbImage);
					
					if(squad.getImageUri().length() == 0)
					{
						squad.setImageUri(Directory.ROOT.toString() + imageFileName); 
						squad.setImageThumbUri(Directory.ROOT.toString() + imageThumbFileName); 
					}
					
					coverImageView.setImageBitmap(squadImage);
        		
        		squadThumbImage = null;
        		dbHelper.updateSquad(squad);
        	}
        	
        	// An empty name keeps the edit panel open, but a new photo has already been saved
        	// above.
        	if(squadName.length() == 0)
				{
					Toasty.show(CreateSquadActivity.this, "Please enter a squad name");
				}
        	else
        	{        		
        		// The comparison ignores case, so renaming "Reds" to "REDS" stores nothing and
        		// leaves the title as it was.
        		if(!squadName.equalsIgnoreCase(squad.getName()))
        		{         			
        			squad.setName(squadName);
        			titlebar.setTitle(squadName.toUpperCase());
        		
        			dbHelper.updateSquad(squad);
        		}
			
        		squadView.setVisibility(View.VISIBLE);
        		editView.setVisibility(View.GONE);
        	
        		titlebar.setRightText("Edit");
        		titlebar.setRightClickListener(editListener);
        	
        		addMembersButton.setText("Add Members");
        		deleteSquad = false;
        	} 
		}
	};
	
	/**
	 * The deleteSquad flag decides whether this opens the delete confirmation or the contact
	 * picker.
	 */
	public void addMemberClicked(View view)
	{		
		if(deleteSquad)
		{
			showDeleteSquadDialog();
		}
		else
		{
			Intent intent = new Intent(this, AddressBookActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
		}
	}
	
	private void showDeleteSquadDialog() 
	{	  		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("T5")
	    .setMessage("Delete this squad?")
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
	    	   })
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int id) 
	       {
	   			// The squad is removed from the in-memory user first, then from the database,
	   			// before the screen closes.
	   			user.removeSquad(squad);
	   			dbHelper.removeSquad(squad);
	   			finish();
	       } 
	    });
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled or failed results are ignored for both request codes.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == REQUEST_SELECT_CONTACTS)
			{
				contactsSelected();
			}
			else if(requestCode == REQUEST_PROFILE_PHOTO)
			{
				squadPhotoSelected(data.getData());
			}		
		}		
	}

	/**
	 * Keeps a copy scaled to the screen width for the cover and a square copy for the thumbnail;
	 * neither is written to disk until a save.
	 */
	private void squadPhotoSelected(Uri uri)
	{
		App.getInstance().sendEvent(R.string.category_squads, R.string.action_selected, "Squad Photo Selected");
		String filePath = Image.getPathFromUri(this, uri);
		
		// In edit mode a new photo counts as an unsaved change, so the right button is relabelled
		// "Save".
		if(this.editMode)
		{
			titlebar.setRightText("Save");
		}
		
		this.squadImage = Image.getResizedImage(this, filePath, metrics.widthPixels, false);
		this.squadThumbImage = Image.squareImage(squadImage);
		
		ImageView squadImageView = (ImageView) findViewById(R.id.squadImageView);
		squadImageView.setImageBitmap(this.squadThumbImage);
	}	
	
	private void contactsSelected()
	{
		AddressBook addressBook = AddressBook.getInstance();
		ArrayList<Contact> contacts = addressBook.getSelectedContacts();
		// The shared selection is cleared so that a later return from the picker does not add the
		// same contacts again.
		addressBook.setSelectedContacts(null);
		
		if(contacts.size() == 0)
			return;
		
		// Contacts already in the list, matched by lookup key, are skipped. In edit mode each new
		// one is saved at once under this squad's id, while create mode keeps them until Save.
		for(Contact contact : contacts)
		{				
			if(!exists(contact))
			{
				SquadContact sc = contact.toSquadContact();
			
				selectedContacts.add(sc);			
				if(editMode)
				{
					sc.setSquadId(this.squad.getDbId());
					dbHelper.saveSquadContact(sc);
				}
			}
		}			
		
		adapter.setContacts(selectedContacts);
		adapter.notifyDataSetChanged();
		
		memberCountTextView.setText(Integer.toString(selectedContacts.size()));
	}
	
	public void updateMemberCount(int count)
	{
		memberCountTextView.setText(Integer.toString(count));
	}
	
	/**
	 * Runs a linear scan that compares lookup keys with equals.
	 */
	private boolean exists(Contact contact)
	{
		String lookupKey = contact.getLookupKey();
		
		for(SquadContact sc : this.selectedContacts)
		{
			if(sc.getLookUpKey().equals(lookupKey))
				return true;		
		}		
		return false;
	}	

	/**
	 * Only edit mode deletes the database row; in create mode the contacts have not been stored
	 * yet.
	 */
	public void removedContact(SquadContact sc) 
	{
		if(editMode)
			dbHelper.removeSquadContact(sc);
	}	
	
	public void squadImageViewClicked(View view)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PROFILE_PHOTO);
	}

	@Override
	public void onSingleTap(Object tag) 
	{
		SquadContact sc = (SquadContact) tag;
		long userId = sc.getUserId();

		// A negative user id opens no profile, while any value of 0 or more opens
		// ViewProfileActivity for that user.
		if(userId >= 0)
		{
			Intent intent = new Intent(this, ViewProfileActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}		
	}	
	
	private TextWatcher textChangedListener = new TextWatcher() {
		public void onTextChanged(CharSequence nothing, int letters, int removed, int added)
		{
			titlebar.setRightText("Save");
			Log.wtf("Changed", "Text");
		}

		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}		
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * The back press is logged as a cancel before normal back handling finishes the screen.
	 */
	@Override
	public void onBackPressed() 
	{
		App.getInstance().sendEvent(R.string.category_squads, R.string.action_clicked, "Cancel Clicked");
		super.onBackPressed();
	}
}
