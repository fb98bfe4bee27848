package com.draleza.t5lib.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draleza.t5lib.core.Badge;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.core.DataObject;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.Vote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Maps domain objects to named tables; each object supplies its own ContentValues and keeps its
 * row id in dbId.
 */
public class DBHelper extends DB {
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * =================================================================
	 * 
	 * Methods to handle the user
	 * 
	 * =================================================================
	 */
	
	/*
	 * Returns the user
	 */
	public User getUser(long userid){
		
		// A missing row gives null rather than an empty User.
		final ContentValues userValues = getRow("tableuser", "userid", userid);
		final User user = (userValues==null) ? null : new User();
		if(user!=null)
			user.loadValues(userValues);
		return user;
	}
	
	/**
	 * =================================================================
	 * 
	 * Methods to handle the GCMKey
	 * 
	 * =================================================================
	 */

	/*
	 * Returns the GCM registration key of the user, or an empty string
	 */
	public String getGCMKey(long userid){
		
		final ContentValues cv = getRow("tablegcm", "gcmuserid", userid);

		// A missing row gives an empty string, not null.
		return cv==null ? "" : cv.getAsString("gcmregkey");
	}
	
	/**
	 * Each squad's contacts are loaded by the squad's row id, matching saveSquad, which stores
	 * that id on each contact.
	 */
	public ArrayList<Squad> getSquads(long userid) {
		
		final ArrayList<Squad> squads = new ArrayList<Squad>();		
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs = getRows("tablesquad", "squaduserid", userid);
		if(cvs!=null){
			for( final ContentValues cv : cvs ){
				final Squad squad = new Squad();
				squad.loadValues(cv);
				ArrayList<SquadContact> squadcontacts = getSquadContacts(squad.getDbId());
				squad.setContacts(squadcontacts);
				squads.add( squad );
			}		
		}
		return squads;
	}
	
	public ArrayList<SquadContact> getSquadContacts(long squadid){
		
		ArrayList<SquadContact> squadcontacts = new ArrayList<SquadContact> ();
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs=getRows("tablesquadcontact", "squadcontactsquadid", squadid);		
		if(cvs!=null) {
			for( final ContentValues cv : cvs ){
				SquadContact sc = new SquadContact();
				sc.loadValues(cv);
				squadcontacts.add(sc);
			}
		}
		return squadcontacts;
	}
	
	// get a single fixture
	public Fixture getFixture(long fixtureid) {
		final ContentValues cv = getRow("tablefixture", "fixtureid", fixtureid);
		final Fixture fixture = (cv==null) ? null : new Fixture();
		if(fixture!=null)
			fixture.loadValues(cv);
		return fixture;
		
	}
	
	// get a table of fixtures
	public ArrayList<Fixture> getFixtures(final long userid) {
		final ArrayList<Fixture> fixtures = new ArrayList<Fixture>();
		
		// Fixtures are first taken by owner user id; their players are attached per fixture.
		ArrayList<ContentValues> cvs = getRows("tablefixture", "fixtureuserid", userid);
		if(cvs!=null){
			
			// fill fixture array list
			for( final ContentValues cv : cvs ){
				final Fixture fixture = new Fixture();
				fixture.loadValues(cv);
				fixtures.add( fixture );
				// get a list of players for this fixture
				final ArrayList<Player> players = getPlayers(fixture.getFixtureId());
				fixture.setPlayers(players);
			}
		}
		// Then fixtures the user plays in but does not own are added. getFixture returns null if a
		// player points at a missing fixture, and that player is skipped.
		final ArrayList<Player> players = getPlayersByUserId(userid);
		final HashSet<Long> added = new HashSet<Long>();
		// if we have any player that is not part of our fixtures list
		for( final Player player : players ){
			final Fixture fixture = getFixture(player.getFixtureId());
			// Owned fixtures were added above, so this check keeps them from being added twice; a
			// non-owned fixture with several of this user's players is added once.
			if(fixture!=null && fixture.getUserId()!=userid && added.add(fixture.getFixtureId())) {
				final ArrayList<Player> fixturePlayers = getPlayers(fixture.getFixtureId());
				fixture.setPlayers(fixturePlayers);
				fixtures.add(fixture);
			}
		}
			
		return fixtures;		
	}
	
	public ArrayList<Player> getPlayersByUserId(final long userid) {
	
		final ArrayList<ContentValues> cvs = getRows("tableplayer", "playeruserid", userid);
	
		final ArrayList<Player> players = new ArrayList<Player>();
		if( cvs!=null ){			
		
			for( final ContentValues cv : cvs ){
				final Player player = new Player();
				player.loadValues(cv);
				players.add(player);
			}
		}
		return players;
	}
	
	public ArrayList<Player> getPlayers(final long fixid) {
		final ArrayList<Player> players = new ArrayList<Player>();
		
		final ArrayList<ContentValues> cvs = getRows("tableplayer", "playerfixtureid", fixid);
		
		if( cvs!=null ){
			
		
			for( final ContentValues cv : cvs ){
				final Player player = new Player();
				player.loadValues(cv);
				players.add(player);
			}
		}

		

		return players;
	}
	
	public void saveUser(final User user) {
		saveObject("tableuser", user);
	}
	public boolean updateUser(final User user) {
		// Matches on the local row id, whereas updateUserByUserId matches on the userid column.
		return updateObject("tableuser", user, "_id", user.getDbId());
	}

	public boolean updateUserByUserId(final User user) {
		return updateObject("tableuser", user, "userid", user.getUserId());
	}
	
	// save a fixture to the database
	public void saveFixture( final Fixture fixture ) {		
		saveObject("tablefixture", fixture);
	}
	public boolean updateFixture(final Fixture fixture) {
		return updateObject("tablefixture", fixture, "_id", fixture.getDbId());
	}
	public boolean updateFixtureById(final Fixture fixture) {
		return updateObject("tablefixture", fixture, "fixtureid", fixture.getFixtureId());
	}
	/**
	 * update a row in the squad table
	 * @param squad
	 * @return true if rows which were to be updated were updated
	 */
	public boolean updateSquad(final Squad squad) {
		return updateObject("tablesquad", squad, "_id", squad.getDbId());
	}

	/**
	 * update a row in the player table
	 * @param player
	 * @return true if rows which were to be updated were updated
	 */
	public boolean updatePlayerById(final Player player) {
		return updateObject("tableplayer", player, "playerid", player.getPlayerId());
	}
	
	public boolean updateContact(final Contact contact) {
		return updateObject("tableaddressbook", contact, "_id", contact.getDbId());
	}	
	
	/**
	 * updates the client snapshot with the full user details.
	 * @param user
	 * @return true if rows which were to be updated were updated.
	 */
	public boolean updateContactDetails(final User user) {
		ContentValues cv = new ContentValues();
        final String phoneNumber = user.getPhoneNumber();
		cv.put("addressbookphonenumber", phoneNumber);
		cv.put("addressbookuserid", user.getUserId());
		cv.put("addressbooknickname", user.getNickName());
		cv.put("addressbookdisplayname", user.getFirstName()+" "+user.getLastName());
		// match on the number without its first two characters, quotes escaped for the SQL literal
        final int rowsAffected = update("tableaddressbook", cv, "addressbookphonenumber LIKE '%"+phoneNumber.substring(2).replace("'", "''")+"'");
		return (rowsAffected > 0) ? true : false;
	}

	/**
	 * Players are removed first, using the list held on the object, so only players already loaded
	 * onto the fixture are deleted.
	 */
	public boolean removeFixture(final Fixture fixture) {
		
		final ArrayList<Player> players = fixture.getPlayers();
		for( final Player player : players ){
			removePlayer(player);
		}
		
		return removeObject("tablefixture", fixture);
	}
	public boolean removeContact(final Contact contact) {
		return removeObject("tableaddressbook", contact);
	}
	
	/**
	 * Squad contacts are removed before the squad row, using the contacts held on the object.
	 */
	public boolean removeSquad(final Squad squad) {
		
		final ArrayList<SquadContact> contacts = squad.getContacts();
		for( final SquadContact sc : contacts ){
			removeSquadContact(sc);
		}
		
		return removeObject("tablesquad", squad);
	}

	
	/**
	 * Saves a Google Cloud Messaging registration ID against a user id.
	 * @param userid
	 * @param regKey
	 */
	public void saveGCMKey(long userid, String regKey) {
		// Always inserts; calling it twice for one user leaves two rows, and getGCMKey then reads
		// only the first.
		ContentValues cv = new ContentValues();
		cv.put("gcmuserid", userid);
		cv.put("gcmregkey", regKey);
		insert("tablegcm", cv);
	}
	/**
	 * Updates a the registration id for a user id.
	 * @param userid userid to use for filter.
	 * @param regKey regKey to Update with.
	 * @return true if rows were affected.
	 */
	public boolean updateGCMKey(long userid, String regKey) {
		ContentValues cv = new ContentValues();
		cv.put("gcmuserid", userid);
		cv.put("gcmregkey", regKey);
        int rowsAffected = update("tablegcm", cv, "gcmuserid="+userid);
		return rowsAffected > 0;
	}	
	// saves a contact to the database
	public void saveContact( final Contact contact ) {		
		saveObject("tableaddressbook", contact);
	}
	
	/**
	 * =================================================================
	 * 
	 * Methods to handle the players
	 * 
	 * =================================================================
	 */
	
	// saves a player to the database
	public void savePlayer( final Player player ) {		
		saveObject("tableplayer", player);
	}
	public boolean updatePlayer(final Player player) {
		return updateObject("tableplayer", player, "_id", player.getDbId());
	}
	public boolean removePlayer(final Player player) {
		return removeObject("tableplayer", player);
	}
	
	
	public boolean removeSquadContact(final SquadContact sc) {
		return removeObject("tablesquadcontact", sc);
	}
	/**
	 * =================================================================
	 * 
	 * Methods to handle the Address Book
	 * 
	 * =================================================================
	 */
	
	// get Phone numbers from AddressBook - never returns null!
	public ArrayList<String> getPhoneNumbers() {
		final String sql = "SELECT addressbookphonenumber FROM tableaddressbook";
		ArrayList<ContentValues> cvs = get(sql);
        final ArrayList<String> phoneNumbers = new ArrayList<String>();
		if( cvs!=null && cvs.size()!=0 ){			
			for( final ContentValues cv : cvs ){
				phoneNumbers.add(cv.getAsString("addressbookphonenumber"));
			}
		}		
		return phoneNumbers;
	}
	
	public HashMap<Long, Contact> getUserIndexedAddressBook() {
		final HashMap<Long, Contact> addressBook = new HashMap<Long, Contact>();
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs = getTable("tableaddressbook");
		if(cvs!=null)
		for( final ContentValues cv : cvs ){
			final Contact contact = new Contact();
			contact.loadValues(cv);
			addressBook.put(contact.getUserId(), contact);
		}
		return addressBook;
	}
	
	public HashMap<String, Contact> getAddressBook(){
		
		final HashMap<String, Contact> addressBook = new HashMap<String, Contact>();
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs = getTable("tableaddressbook");
		if(cvs!=null)	
		for( final ContentValues cv : cvs ){
			final Contact contact = new Contact();
			contact.loadValues(cv);
			addressBook.put(contact.getContactId(), contact);
		}		
		return addressBook;
	}
	
	/**
	 * Saves the given address book to the database. Removes everything prior to saving.
	 * @param addressBook
	 */
    public void saveAddressBook(final HashMap<String, Contact> addressBook) {
		// The whole table is cleared before writing, so the map must hold the complete address
		// book; an empty map leaves the table empty.
		wipeTable("tableaddressbook");		
		for( final String key : addressBook.keySet() ){
			final Contact contact = addressBook.get(key);
			saveObject("tableaddressbook", contact);
		}
	}
	
	/**
	 * =================================================================
	 * 
	 * Methods to handle squad objects
	 * 
	 * =================================================================  
	 */
	
	public void saveSquad(final Squad squad) {
		
		// The squad must be inserted first, since its new row id is what each contact stores as
		// its squad id.
		saveObject("tablesquad", squad);
		
		final ArrayList<SquadContact> contacts = squad.getContacts();
		for( final SquadContact sc : contacts ) {
			sc.setSquadId(squad.getDbId());
			saveObject("tablesquadcontact", sc);			
		}
	
	}
	
	public void saveSquadContact(final SquadContact sc) {
		saveObject("tablesquadcontact", sc);
	}
	
	/**
	 * =================================================================
	 * 
	 * Methods to handle vote objects
	 * 
	 * =================================================================  
	 */
	
	public void saveVote(final Vote vote) {
		saveObject("tablevote", vote);
	}
	
	public boolean updateVote(final Vote vote) {
		return updateObject("tablevote", vote, "_id", vote.getDbId());
	}

	public boolean updateVoteById(final Vote vote) {
		return updateObject("tablevote", vote, "voteid", vote.getVoteId());
	}
	
	public void saveBadge(final Badge badge) {
		saveObject("tablebadges", badge);
	}
	
	public boolean updateBadge(final Badge badge) {
		return updateObject("tablebadges", badge, "_id", badge.getDbId());
	}

	public boolean updateBadgeById(final Badge badge) {
		return updateObject("tablebadges", badge, "badgeid", badge.getBadgeId());
	}
		
	public ArrayList<Vote> getVotes(final long fixtureid){
		final ArrayList<Vote> votes = new ArrayList<Vote>();
		final ArrayList<ContentValues> votesCVs = getRows("tablevote", "votefixtureid", fixtureid); 
		if(votesCVs!=null) {
			for( final ContentValues cv : votesCVs ){
				final Vote vote = new Vote();
				vote.loadValues(cv);
				votes.add(vote);
			}
		}  
		return votes;
	}
	
	public ArrayList<Badge> getBadges(final long fixtureid) {
		final ArrayList<Badge> badges = new ArrayList<Badge>();
		final ArrayList<ContentValues> badgesCVs = getRows("tablebadges", "badgefixtureid", fixtureid);
		if(badgesCVs!=null) {
			for( final ContentValues cv : badgesCVs ){
				final Badge badge = new Badge();
				badge.loadValues(cv);
				badges.add(badge);
			}
		}
		return badges;
	}
	
	// =================================================
	// =============== Favourite Videos ================
	// =================================================
	
	public ArrayList<Integer> getFavouriteVideos(long userid) {
		ArrayList<ContentValues> rows = getRows("tablevideos", "videouserid", userid);
		ArrayList<Integer> ids = new ArrayList<Integer> ();
		if(rows!=null)
		for(ContentValues row: rows) {
			// getAsInteger gives null when the value is missing or not a number, and that null is
			// added to the list.
			ids.add(row.getAsInteger("videoid"));
		}
		return ids;
	}
	
	/**
	 * Looks only at videoid, so a video favourited by any user counts.
	 */
	public boolean hasVideo(long videoid) {
		ContentValues values = getRow("tablevideos", "videoid", videoid);
		return values!=null;
	}
	
	public void addFavouriteVideo(long userid, int videoid) {
		ContentValues cv = new ContentValues();
		cv.put("videoid", videoid);
		cv.put("videouserid", userid);
		insert("tablevideos", cv);
	}
	
	public boolean deleteVideo(long userid, int videoid) {
		// User and video ids are numeric and inlined directly into the where clause.
		int removed = remove("tablevideos", "videouserid="+userid+" AND videoid="+videoid);
		return removed>0;
	}
	
	/*
	 * Generic save object
	 */
	private void saveObject(final String tableName, final DataObject object) {		
		final ContentValues cv = object.getContentValues();
		// The row id is dropped so SQLite assigns one; the returned id, or -1 on a failed insert,
		// becomes the object's dbId.
		cv.remove("_id");
        final long id = insert(tableName, cv);
		object.setDbId(id);
	}

	/*
	 * generic update
	 */
	private boolean updateObject(final String tableName, final DataObject object, final String filterName, final long filterValue) {
		final ContentValues cv = object.getContentValues();
        // When the filter is the row id, it is written back into the values so the update keeps
        // that id; for other filters the values go in unchanged.
        if(filterName.equalsIgnoreCase("_id"))
			cv.put("_id", object.getDbId());
        // The filter value is inlined as a number, so filterName must be a column holding integer
        // keys.
        final int rowsAffected = update(tableName, cv, filterName+"="+filterValue);
		return (rowsAffected > 0) ? true : false;
	}

	private boolean removeObject(final String tableName, final DataObject object) {
        final ContentValues cv = object.getContentValues();
		// This copy of the values is never used; the delete relies only on the where clause.
		cv.put("_id", object.getDbId());
        final int rowsAffected = remove(tableName, "_id="+object.getDbId() );
		return rowsAffected>0;
	}
	

	
}
