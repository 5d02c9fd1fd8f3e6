/*
 * Keeps the mail app's local SQLite store: a table of login credentials, an address book, a
 * single-row settings table, a queue of scheduled outgoing mails marked by a one-letter status,
 * and a cache of fetched inbox messages. Each public method opens the writable database itself and
 * runs one insert, update, delete or query. Query results are turned into SchedEmailItem,
 * EmailBookItem, MailItem or plain strings by the small cursor readers, and most methods close the
 * database before returning. The settings row with id 1, which getSetting and saveSetting address,
 * is inserted once, when SQLiteOpenHelper first creates the database through onCreate.
 */
package com.zennonex.qmail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

class MailsTable extends SQLiteOpenHelper {

    /**
     * Database file name handed to SQLiteOpenHelper, which creates the file on the first
     * getWritableDatabase call.
     */
    static final String DB_Path = "qmailEmailsDb";
    static final int DB_VERSION = 1;
    /**
     * Credentials table; saveAuthentication appends rows and deleteAuthentication empties it, so
     * it can hold more than one row at a time.
     */
    static final String TABLE_NAME = "emailsTable";
    static final String TABLE_EMAILS_NAME = "emails";
    /**
     * Scheduled outgoing mails. The status column holds "q" for mails still waiting, while rows
     * marked "c" (set by cancelSendScheduledEmail) or "s" are the ones getAllHistoryEmails
     * returns.
     */
    static final String TABLE_SCHEDMAIL_NAME = "emailsSchedul";
    static final String TABLE_SETTINGS_NAME = "emailsSettings";
    static final String TABLE_EMAIL_ADDRESSES_NAME = "emailAddresses";

    /**
     * Column names end with a space so they can be spliced straight into SQL, where the space is
     * mere whitespace and the real column is named without it. Methods that look a column up in a
     * cursor or key ContentValues by name therefore trim it first.
     */
    static final String FIELD_EMAIL_NAME = "username ";
    static final String FIELD_PASS = "pass ";
    static final String FIELD_SERVER = "server ";
    static final String FIELD_AUTO_LOGIN = "autologin ";
    static final String FIELD_RESERVE = "reserve ";

    static final String FIELD_SCHED_ID = "sched_id ";
    static final String FIELD_SCHED_TO = "sched_to ";
    static final String FIELD_SCHED_CCBCC = "sched_ccbcc ";
    static final String FIELD_SCHED_SUBJECT = "sched_subject ";
    static final String FIELD_SCHED_BODY = "sched_body ";
    static final String FIELD_SCHED_FILEPATH = "sched_filepath ";
    static final String FIELD_SCHED_SEND_TIME = "sched_sendtime ";
    static final String FIELD_SCHED_STATUS = "sched_status ";

    static final String FIELD_EMAIL_ID = "email_id ";
    static final String FIELD_EMAIL_MESSAGE_NUMBER = "number ";
    static final String FIELD_EMAIL_FROM = "sent_from ";
    static final String FIELD_EMAIL_SUBJECT = "subject ";
    static final String FIELD_EMAIL_CONTENT = "content ";
    static final String FIELD_EMAIL_SENT_TIME = "sent_time ";
    static final String FIELD_EMAIL_SENT_TIME_TIMESTAMP = "sent_time_timestamp ";
    static final String FIELD_EMAIL_IS_NEW_MESSAGE = "is_new_message ";

    static final String FIELD_ADDRESS_ID = "mail_id ";
    static final String FIELD_ADDRESS_EMAIL = "mail_addr ";

    static final String FIELD_SETTING_ID = "id ";
    static final String FIELD_SETTING_1 = "set1 ";
    static final String FIELD_SETTING_2 = "set2 ";
    static final String FIELD_SETTING_3 = "set3 ";
    static final String FIELD_SETTING_4 = "set4 ";
    static final String FIELD_SETTING_5 = "set5 ";
    static final String FIELD_SETTING_6 = "set6 ";
    static final String FIELD_SETTING_7 = "set7 ";
    static final String FIELD_SETTING_8 = "set8 ";
    static final String FIELD_SETTING_9 = "set9 ";
    static final String FIELD_SETTING_10 = "set10 ";

    static final String defaultValueForLoadingMails = "5";


    /**
     * Passing a null cursor factory makes the database use the default cursors.
     */
    public MailsTable(Context context) {
        super(context, DB_Path, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. It creates all
     * five tables and then seeds the settings row.
     */
    public void onCreate(SQLiteDatabase db) {

        // Each statement is formatted without its closing parenthesis, which is appended on the
        // next line before execution.
        String query_table_auth = String.format("create table %s (%s text,%s text,%s text,%s text,%s text"
                , TABLE_NAME
                , FIELD_EMAIL_NAME
                , FIELD_PASS
                , FIELD_SERVER
                , FIELD_AUTO_LOGIN
                , FIELD_RESERVE);
        query_table_auth += ");";
        db.execSQL(query_table_auth);

        String query_table_emails_list = String.format("create table %s (%s integer primary key autoincrement,%s text"
                , TABLE_EMAIL_ADDRESSES_NAME
                , FIELD_ADDRESS_ID
                , FIELD_ADDRESS_EMAIL);
        query_table_emails_list += ");";
        db.execSQL(query_table_emails_list);

        String query_table_settings = String.format("create table %s (%s integer,%s text,%s text,%s text,%s text,%s text" +
                        ",%s text,%s text,%s text,%s text,%s text"
                , TABLE_SETTINGS_NAME
                , FIELD_SETTING_ID
                , FIELD_SETTING_1
                , FIELD_SETTING_2
                , FIELD_SETTING_3
                , FIELD_SETTING_4
                , FIELD_SETTING_5
                , FIELD_SETTING_6
                , FIELD_SETTING_7
                , FIELD_SETTING_8
                , FIELD_SETTING_9
                , FIELD_SETTING_10);
        query_table_settings += ");";
        db.execSQL(query_table_settings);


        // The send time column is declared long, a type name to which SQLite gives numeric
        // affinity, so the millisecond values stored there compare as numbers in
        // getEmailsForSchedTask.
        String query_table_emails_schedul = String.format("create table %s (%s integer primary key autoincrement,%s text"
                        + ",%s text,%s text,%s text,%s text,%s long,%s text"
                , TABLE_SCHEDMAIL_NAME
                , FIELD_SCHED_ID
                , FIELD_SCHED_TO
                , FIELD_SCHED_CCBCC
                , FIELD_SCHED_SUBJECT
                , FIELD_SCHED_BODY
                , FIELD_SCHED_FILEPATH
                , FIELD_SCHED_SEND_TIME
                , FIELD_SCHED_STATUS);
        query_table_emails_schedul += ");";
        db.execSQL(query_table_emails_schedul);


        // number stores the server's message number as text, which is why deleteEmaillFromDB casts
        // it before comparing; sent_time_timestamp is the value getSendTimeOfLastMessage hands
        // back.
        String query_table_emails = String.format("create table %s (%s integer primary key autoincrement,%s text"
                        + ",%s text,%s text,%s text,%s text,%s long,%s text"
                , TABLE_EMAILS_NAME
                , FIELD_EMAIL_ID
                , FIELD_EMAIL_MESSAGE_NUMBER
                , FIELD_EMAIL_FROM
                , FIELD_EMAIL_SUBJECT
                , FIELD_EMAIL_CONTENT
                , FIELD_EMAIL_SENT_TIME
                , FIELD_EMAIL_SENT_TIME_TIMESTAMP
                , FIELD_EMAIL_IS_NEW_MESSAGE);
        query_table_emails += ");";
        db.execSQL(query_table_emails);

        // Seeding row 1 gives saveSetting a row to update and getSetting a row to read. set1
        // starts at 1 and the other settings start as null. insertOrThrow raises an exception
        // instead of returning -1 when the insert fails.
        ContentValues cv = new ContentValues();
        cv.put(FIELD_SETTING_ID, 1);
        cv.put(FIELD_SETTING_1, 1);
        db.insertOrThrow(TABLE_SETTINGS_NAME, null, cv);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*
    Adding new scheduled task for sending new messages
     */
    public void addNewSchedTask(ContentValues cv) {

        // Inserts the caller's values as one new row; sched_id comes from the autoincrement column
        // unless the caller supplies it.
        SQLiteDatabase db = getWritableDatabase();

        db.insert(TABLE_SCHEDMAIL_NAME, null, cv);

        db.close();

    }

    /*Get waiting scheduled emails whose send time has already come*/
    public ArrayList<SchedEmailItem> getEmailsForSchedTask() {
        ArrayList<SchedEmailItem> emailsList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // toMillis(false) gives the current wall-clock time in milliseconds since the epoch; a row
        // is due once its stored send time is at or before this value.
        Time nowTime = new Time();
        nowTime.setToNow();
        long millisTime = nowTime.toMillis(false);
        Log.d("Long.toString(t)", Long.toString(millisTime));
        // The bound string is compared as a number because of the column's numeric affinity. For
        // example, a row stored with 1000 is picked when now is 1500 and skipped when now is 999.
        // Only status "q" rows qualify, so cancelled mails never come back here.
        Cursor c = db.query(TABLE_SCHEDMAIL_NAME, null, FIELD_SCHED_STATUS.trim() + " = ?"
                        + " AND " + FIELD_SCHED_SEND_TIME.trim() + " <= ?"
                , new String[]{"q", Long.toString(millisTime)}, null, null, null);

        // The list is returned even when it is empty; null comes back only if the query yields no
        // cursor at all.
        if (c != null) {
            while (c != null && c.moveToNext()) {
                SchedEmailItem item = getSchedEmailItem(c);
                emailsList.add(item);
            }
            c.close();
            db.close();
            return emailsList;
        } else return null;
    }

    /**
     * Counts every queued row whatever its send time, so the count can exceed the size of the list
     * getEmailsForSchedTask returns at the same moment.
     */
    public int getCountEmailsForSchedTask() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_SCHEDMAIL_NAME, null, FIELD_SCHED_STATUS.trim() + " = ?"
                , new String[]{"q"}, null, null, null);
        int container = 0;
        if (c == null) {
            Log.d("Cursor is", "NULL");
        } else {
            container = c.getCount();
            Log.d("Cursor is", String.valueOf(container));
            c.close();
            db.close();
        }
        return container;
    }

    /**
     * Unlike getEmailsForSchedTask, this also returns queued mails whose send time still lies in
     * the future.
     */
    public ArrayList<SchedEmailItem> getAllScheduledEmails() {
        ArrayList<SchedEmailItem> emailsList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        //SELECT * FROM TABLE_SCHEDMAIL_NAME WHERE FIELD_SCHED_STATUS = 'q'
        Cursor c = db.query(TABLE_SCHEDMAIL_NAME, null, FIELD_SCHED_STATUS.trim() + " = ?",
                        new String[]{"q"}, null, null, null);
        Log.e("cursor == null", String.valueOf(c == null));
        if (c != null) {
            while (c != null && c.moveToNext()) {
                SchedEmailItem item = getSchedEmailItem(c);
                emailsList.add(item);
            }
            c.close();
            db.close();
            return emailsList;
        } else return null;

    }

    public ArrayList<SchedEmailItem> getAllHistoryEmails() {
        ArrayList<SchedEmailItem> emailsList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();

        // Queued rows are excluded, so a mail whose status is "q", "c" or "s" shows up in exactly
        // one of this list and getAllScheduledEmails.
        Cursor c = db.query(TABLE_SCHEDMAIL_NAME, null, FIELD_SCHED_STATUS.trim() + " = ?"
                        + " OR " + FIELD_SCHED_STATUS.trim() + " = ?",
                new String[]{"c", "s"}, null, null, null);

        if (c != null) {
            while (c != null && c.moveToNext()) {
                SchedEmailItem item = getSchedEmailItem(c);
                emailsList.add(item);
            }
            c.close();
            db.close();
            return emailsList;
        } else return null;

    }

    /**
     * Reads the cursor's current row, so callers position the cursor first with moveToNext. The
     * send time is read with getString, which turns the stored number into its decimal text, e.g.
     * 1500 into "1500".
     */
    public SchedEmailItem getSchedEmailItem(Cursor c) {
        SchedEmailItem temp = new SchedEmailItem();
        temp.setMailID(c.getInt(c.getColumnIndex(FIELD_SCHED_ID.trim())));
        temp.setMailTo(c.getString(c.getColumnIndex(FIELD_SCHED_TO.trim())));
        temp.setMailCcBcc(c.getString(c.getColumnIndex(FIELD_SCHED_CCBCC.trim())));
        temp.setMailSubject(c.getString(c.getColumnIndex(FIELD_SCHED_SUBJECT.trim())));
        temp.setMailBody(c.getString(c.getColumnIndex(FIELD_SCHED_BODY.trim())));
        temp.setTimeToSend(c.getString(c.getColumnIndex(FIELD_SCHED_SEND_TIME.trim())));
        temp.setMailAttach(c.getString(c.getColumnIndex(FIELD_SCHED_FILEPATH.trim())));
        temp.setMailStatus(c.getString(c.getColumnIndex(FIELD_SCHED_STATUS.trim())));
        return temp;
    }

    /**
     * Applies whatever columns the caller put in cv to the row with that sched_id; an id that
     * matches no row changes nothing.
     */
    public void updateSchedulEmailStatus(ContentValues cv, String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_SCHEDMAIL_NAME, cv, "sched_id = ?", new String[]{id});
        db.close();
    }

    /**
     * Sets the status to "c" instead of deleting the row. This moves the mail out of the queued
     * and due lists and into getAllHistoryEmails.
     */
    public void cancelSendScheduledEmail(int ID) {

        ContentValues cv = new ContentValues();
        cv.put(FIELD_SCHED_STATUS.trim(), "c");

        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_SCHEDMAIL_NAME, cv, "sched_id = ?", new String[]{String.valueOf(ID)});
        db.close();
    }

    /*save username,password and sever data to db*/
    public void saveAuthentication(ContentValues cv) {

        // Appends a row without clearing older ones; only deleteAuthentication removes earlier
        // credentials.
        SQLiteDatabase db = getWritableDatabase();

        db.insert(TABLE_NAME, null, cv);

        db.close();

    }

    /*add new email address to db*/
    public void addNewEmaillAddress(ContentValues cv) {

        // The row's id comes from the autoincrement mail_id column, which getEmailID returns and
        // deleteEmaillAddress matches on.
        SQLiteDatabase db = getWritableDatabase();

        db.insert(TABLE_EMAIL_ADDRESSES_NAME, null, cv);

        db.close();

    }

    /*add new email to db*/
    public void addNewEmaill(ContentValues cv) {

        // Rows inserted here form the inbox cache that getAllInboxEmails, the counters and
        // getSendTimeOfLastMessage read.
        SQLiteDatabase db = getWritableDatabase();

        db.insert(TABLE_EMAILS_NAME, null, cv);

        db.close();

    }

    /*delete username,password and sever data from db*/
    public void deleteAuthentication() {

        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every credentials row.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    /*delete email address from db by its id*/
    public boolean deleteEmaillAddress(int email_id) {

        SQLiteDatabase db = getWritableDatabase();
        String[] d = new String[]{String.valueOf(email_id)};
        // Returns true when at least one row with that id was removed, and false for an unknown
        // id.
        return db.delete(TABLE_EMAIL_ADDRESSES_NAME, FIELD_ADDRESS_ID.trim() + " = ?", d) > 0;

    }

    /*delete emaill from db by message number*/
    public boolean deleteEmaillFromDB(String messageNumber) {

        // The renumbering below runs even when no row was deleted. Example: with cached numbers 4,
        // 5 and 6, deleting "5" removes that row and turns 6 into 5, leaving 4 and 5. The return
        // value only reports whether a row was deleted.
        SQLiteDatabase db = getWritableDatabase();
        String[] d = new String[]{messageNumber};
        boolean state = db.delete(TABLE_EMAILS_NAME, FIELD_EMAIL_MESSAGE_NUMBER + " = ?", d) > 0;
        // The server renumbers the later messages of the folder after the expunge, and so does
        // the cache; the cast compares the numbers as numbers.
        db.execSQL("UPDATE emails SET number = number - 1 WHERE CAST(number AS INTEGER) > ?", d);
        db.close();
        return state;

    }

    /*get username,password and sever data from db*/
    public String[] GetAuthentication() {
        // The array is assigned only inside the loop, so an empty table returns null; with several
        // rows, the last row the cursor yields wins.
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        String[] array = null;
        if (c != null) {
            while (c != null && c.moveToNext()) {
                array = getAuthenticationItem(c);
            }
            c.close();
            db.close();
            return array;
        } else return null;

    }

    /**
     * The element order is fixed: 0 is the auto-login value, 1 the user name, 2 the password and 3
     * the server.
     */
    public String[] getAuthenticationItem(Cursor c) {
        return new String[]{c.getString(c.getColumnIndex(FIELD_AUTO_LOGIN.trim()))
                , c.getString(c.getColumnIndex(FIELD_EMAIL_NAME.trim()))
                , c.getString(c.getColumnIndex(FIELD_PASS.trim()))
                , c.getString(c.getColumnIndex(FIELD_SERVER.trim()))};
    }

    /**
     * setting_name has to be a settings column name; it serves both as the single projected column
     * and as the key read back from the cursor. Only row 1 is read, so the result is that row's
     * value, or null when the column is unset (e.g. set2 on a fresh database) or the row is
     * missing.
     */
    public String getSetting(String setting_name) {

        setting_name = setting_name.trim();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_SETTINGS_NAME, new String[]{String.format("%s", setting_name)}
                , FIELD_SETTING_ID.trim() + " = ?", new String[]{String.format("%s", "1")}, null, null, null);
        String set_value = null;
        if (c != null) {
            while (c != null && c.moveToNext()) {
                set_value = c.getString(c.getColumnIndex(setting_name));
            }
            c.close();
            db.close();
            return set_value;
        } else return null;
    }

    public void saveSetting(ContentValues cv) {

        SQLiteDatabase db = getWritableDatabase();
        // Updates only row 1, which onCreate seeded; this method never adds a row, so the caller's
        // columns overwrite the existing values.
        db.update(TABLE_SETTINGS_NAME, cv, "id = 1", null);
        db.close();

    }

    /**
     * Returns the whole address book as id and address pairs; an empty table gives an empty list.
     */
    public ArrayList<EmailBookItem> getArrayListEmails() {
        ArrayList<EmailBookItem> emailsList = new ArrayList<EmailBookItem>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_EMAIL_ADDRESSES_NAME, null, null, null, null, null, null);

        while (c != null && c.moveToNext()) {
            EmailBookItem item = getArrayListEmailItem(c);
            emailsList.add(item);
        }
        c.close();
        db.close();
        return emailsList;
    }

    public EmailBookItem getArrayListEmailItem(Cursor c) {
        EmailBookItem temp = new EmailBookItem();
        temp.setId(c.getInt(c.getColumnIndex(FIELD_ADDRESS_ID.trim())));
        temp.setEmail(c.getString(c.getColumnIndex(FIELD_ADDRESS_EMAIL.trim())));
        return temp;
    }

    /**
     * Reads the same rows as getArrayListEmails but keeps only the address text, copied into an
     * array sized to the list, e.g. of length zero for an empty book.
     */
    public String[] getAllEmail() {
        ArrayList<String> emails = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query(TABLE_EMAIL_ADDRESSES_NAME, null, null
                , null, null, null, null);

        if (c != null) {
            while (c != null && c.moveToNext()) {
                String item = getEmailItem(c);
                emails.add(item);
            }
            c.close();
            db.close();
            String[] temp = new String[emails.size()];
            emails.toArray(temp);
            return temp;
        }
        return null;

    }

    public String getEmailItem(Cursor c) {
        String email = c.getString(c.getColumnIndex(FIELD_ADDRESS_EMAIL.trim()));
        return email;
    }

    public Integer getEmailID(String name) {

        SQLiteDatabase db = getWritableDatabase();

        // Matches the address text exactly. With duplicate addresses, the id from the last row the
        // cursor yields is returned; null means no match.
        Cursor c = db.query(TABLE_EMAIL_ADDRESSES_NAME, new String[]{String.format("%s", FIELD_ADDRESS_ID.trim())}
                , FIELD_ADDRESS_EMAIL.trim() + " = ?", new String[]{String.format("%s", name)}, null, null, null);
        Integer id_value = null;
        if (c != null) {
            while (c != null && c.moveToNext()) {
                id_value = getIDofEmail(c);
            }
            c.close();
            db.close();
            return id_value;
        } else return null;
    }

    public Integer getIDofEmail(Cursor c) {
        Integer id = c.getInt(c.getColumnIndex(FIELD_ADDRESS_ID.trim()));
        return id;
    }

    public int getCountEmails() {
        SQLiteDatabase db = getWritableDatabase();
        // Counts the cached messages by running a full select and taking the cursor's row count.
        Cursor c = db.query(TABLE_EMAILS_NAME, null, null
                , null, null, null, null);
        int container = 0;
        if (c != null) {
            container = c.getCount();
            c.close();
            db.close();
        }
        return container;
    }

    public void deleteEmails() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_EMAILS_NAME, null, null);
        db.close();
    }

    /**
     * Marks a cached message as read by writing the text "false". getInboxEmailItem turns it back
     * into a boolean, and getCountNotReadEmail stops counting the row because it matches only
     * "true".
     */
    public void updateEmailStatus(String messageNumber) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_EMAIL_IS_NEW_MESSAGE.trim(), "false");
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_EMAILS_NAME, cv, "number = ?", new String[]{messageNumber});
        db.close();
    }

    public ArrayList<MailItem> getAllInboxEmails() {
        ArrayList<MailItem> emailsList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_EMAILS_NAME, null, null
                , null, null, null, null);

        if (c != null) {
            while (c != null && c.moveToNext()) {
                MailItem item = getInboxEmailItem(c);

                emailsList.add(item);
            }
            c.close();
            db.close();
            return emailsList;
        } else return null;

    }

    public MailItem getInboxEmailItem(Cursor c) {
        MailItem temp = new MailItem();
        temp.setMailContent(c.getString(c.getColumnIndex(FIELD_EMAIL_CONTENT.trim())));
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a null or any other
        // stored text reads as not new.
        temp.setNewMessage(Boolean.parseBoolean(c.getString(c.getColumnIndex(FIELD_EMAIL_IS_NEW_MESSAGE.trim()))));
        // The number column holds text, and getInt converts it, e.g. "12" into 12.
        temp.setMessageNumber(c.getInt(c.getColumnIndex(FIELD_EMAIL_MESSAGE_NUMBER.trim())));
        temp.setMailSentTime(c.getString(c.getColumnIndex(FIELD_EMAIL_SENT_TIME.trim())));
        temp.setMailSubject(c.getString(c.getColumnIndex(FIELD_EMAIL_SUBJECT.trim())));
        temp.setMailFrom(c.getString(c.getColumnIndex(FIELD_EMAIL_FROM.trim())));
        return temp;
    }

    public int getCountNotReadEmail() {
        int container = 0;
        SQLiteDatabase db = getWritableDatabase();
        // Counts rows whose flag is exactly the text "true"; any other value, including null,
        // counts as read.
        Cursor c = db.query(TABLE_EMAILS_NAME, null, FIELD_EMAIL_IS_NEW_MESSAGE.trim() + " = ?"
                , new String[]{"true"}, null, null, null);
        if (c != null) {
            container = c.getCount();
            c.close();
            db.close();
        }
        return container;
    }

    public String getSendTimeOfLastMessage() {
        String lastTime = "";
        SQLiteDatabase db = getWritableDatabase();
        // The projection is a subquery, so this query returns one row per cached message, each
        // carrying the same maximum email_id, and the loop simply ends on that value. With ids 1,
        // 2 and 3 it yields three rows of "3". On an empty table there are no rows and lastTime
        // stays "".
        String[] max_id = new String[]{"(SELECT max(email_id) FROM emails) AS max"};
        Cursor c = db.query(TABLE_EMAILS_NAME, max_id, null, null, null, null, null);
        if (c != null) {
            while (c != null && c.moveToNext()) {
                lastTime = c.getString(c.getColumnIndex("max"));
            }
            c.close();

            // Fetches the timestamp of the row with the highest email_id, the most recently
            // inserted message, and returns it as text. After an empty first query the "" id
            // matches nothing, so "" is returned; a stored null timestamp returns null.
            c = db.query(TABLE_EMAILS_NAME, new String[]{String.format("%s"
                            , FIELD_EMAIL_SENT_TIME_TIMESTAMP.trim())}
                    , FIELD_EMAIL_ID.trim() + " = ?", new String[]{String.format("%s", lastTime)}, null, null, null);
            if (c != null) {
                while (c != null && c.moveToNext()) {
                    lastTime = c.getString(c.getColumnIndex(FIELD_EMAIL_SENT_TIME_TIMESTAMP.trim()));
                }
                c.close();
                db.close();
                return lastTime;
            } else return null;
        }
        return null;
    }

}
