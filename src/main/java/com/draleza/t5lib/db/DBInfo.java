package com.draleza.t5lib.db;

/**
 * The schema handed to DB.init: per table a label, the table name, then column name/type pairs,
 * exactly the columns the data objects and DBHelper read and write.
 */
public class DBInfo {
    /**
     * Tables that start with these two get an "_id" row key the database numbers itself; gcm and
     * videos have none, so their rows are found only by their other columns.
     */
    private static final String ID = "_id", KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
    /**
     * The only two column types used; INTEGER holds ids, counts and the 0/1 flags.
     */
    private static final String INT = "INTEGER", TEXT = "TEXT";

    /**
     * Each row is a label, a table name, then name/type pairs, so every row has an even length. A
     * column added without its type shifts every later pair out of step.
     */
    public static final String[][] tables = {
        { "user", "tableuser", ID, KEY, "userid", INT, "userfirstname", TEXT,
            "userlastname", TEXT, "usernickname", TEXT, "useravatarurl", TEXT,
            "useravataruri", TEXT, "userphonenumber", TEXT, "useremail", TEXT, "userdob", TEXT,
            "userapikey", TEXT, "usercoverphotourl", TEXT, "usercoverphotouri", TEXT,
            "usermanofthematchcount", INT, "userbestgoalcount", INT, "userbestsavecount", INT },
        // Push registration keys per user; read and written only by DBHelper, never by row id.
        { "gcm", "tablegcm", "gcmuserid", INT, "gcmregkey", TEXT },
        { "squad", "tablesquad", ID, KEY, "squadname", TEXT, "squadid", INT,
            "squadimageuri", TEXT, "squadimagethumburi", TEXT, "squaduserid", INT },
        { "squadcontact", "tablesquadcontact", ID, KEY, "squadcontactfirstname", TEXT,
            "squadcontactlastname", TEXT, "squadcontactlookupkey", TEXT,
            "squadcontactnickname", TEXT, "squadcontactphonenumber", TEXT,
            "squadcontactsquadid", INT, "squadcontactuserid", INT },
        // Dates are text as "yyyy-MM-dd'T'HH:mm:ss"; the two flags are 0/1.
        { "fixture", "tablefixture", ID, KEY, "fixtureid", INT, "fixturecaptainid", INT,
            "fixtureuserid", INT, "fixturevenueid", INT, "fixturevenuename", TEXT,
            "fixturepitchid", INT, "fixturepitchname", TEXT, "fixturestartdate", TEXT,
            "fixtureenddate", TEXT, "fixturedetails", TEXT, "fixturename", TEXT,
            "fixturemaxplayers", INT, "fixturepostcode", TEXT, "fixtureacceptedcount", INT,
            "fixturedeclinedcount", INT, "fixturemaybecount", INT, "fixtureiscancelled", INT,
            "fixturehasvoted", INT },
        { "player", "tableplayer", ID, KEY, "playerfirstname", TEXT, "playerlastname", TEXT,
            "playernickname", TEXT, "playerphonenumber", TEXT, "playerfixtureid", INT,
            "playerid", INT, "playerstate", INT, "playeruserid", INT, "playerteam", INT },
        // The photo column keeps the spelling Contact uses.
        { "addressbook", "tableaddressbook", ID, KEY, "addressbookdisplayname", TEXT,
            "addressbookphonenumber", TEXT, "adderssbookphotouri", TEXT,
            "addressbooklookuptoken", TEXT, "addressbookrawid", INT, "addressbookuserid", INT,
            "addressbooknickname", TEXT },
        { "vote", "tablevote", ID, KEY, "voteid", INT, "votefixtureid", INT, "votevoterid", INT,
            "votevoteeid", INT, "votecategory", INT },
        { "badges", "tablebadges", ID, KEY, "badgeid", INT, "badgeuserid", INT,
            "badgefixtureid", INT, "badgeaward", INT },
        // Favourite videos per user.
        { "videos", "tablevideos", "videoid", INT, "videouserid", INT },
    };
}
