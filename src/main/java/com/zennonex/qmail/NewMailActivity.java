/*
 * Compose screen for a new message, a reply started from the inbox, or a message reopened with its
 * old content, which stores each message in MailsTable as a schedule row and, when the delay is
 * "now", also hands it to SendMailAsyncTask at once. onCreate fills the fields from the starting
 * Intent's extras and sets up the sliding left menu with its counters, the delay spinner, and the
 * hiding of the bottom controls while the keyboard is up. Attachments live in one shared string,
 * selectedPhotoName, of paths joined by "*". onActivityResult, the picture viewer round trip, the
 * file dialog and the saved instance state all read or rewrite that string, and cntSelectedPhoto
 * holds its entry count for the badge. send_message checks the account and addresses, records
 * unseen addresses for the picker dialogs, writes the schedule row and then opens a fresh compose
 * screen.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.format.Time;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handlers such as send_message, add_file, see_file and the start_* navigation methods take a
 * single View, the signature Android requires for methods named in a layout's onClick attribute.
 */
@SuppressLint("ResourceAsColor")
public class NewMailActivity extends ActionBarActivity {

    /**
     * Create variables
     */
    TextView textFrom,textAttachments,textSubject,chooseEmailaddressTo,chooseEmailAddressCcBcc;
    EditText etToEmailAddress, etToBody,etToSubject,etCcBcc;
    InputMethodManager imm;

    Spinner timesList;
    ActionBar bar;
    MailsTable dbHelper;
    /**
     * global_content and global_subject keep the original message for the reply body and the
     * original-message dialog. global_from_activity is the fromActivity extra and is null for a
     * fresh message.
     */
    String global_content,global_subject,global_from_activity;
    /**
     * Layout params of the original-message button row. onCreate sets its height to 0 to collapse
     * the row and widens it only for inbox replies.
     */
    LinearLayout.LayoutParams params;
    LinearLayout layout;
    Button seeOriginalEmail,addAttach;
    /**
     * Spinner position recorded by the selection listener, or -1 before it has fired. onResume
     * reapplies the preferred delay only while it is still -1.
     */
    int localTimeSelection=-1;
    private FileDialog fileDialog;
    private Uri mImageCaptureUri;
	private ImageView mImageView;
    /**
     * Request codes read in onActivityResult: the picture viewer returns an edited list, and the
     * content chooser returns one picked image.
     */
    private static final int SEE_ADDED_PICTURES=1,PICK_FROM_FILE=2;
    /**
     * Labels in spinner order. The setSelection indices in onCreate and onResume and the label
     * strings matched in send_message depend on this exact order and spelling.
     */
    String[] timeListData = { "now", "1 min", "3 min","10 min","1 hr","5 hr" };
    private SlidingMenu leftMenu;
    BadgeView leftMenuShed;
    BadgeView mBadgeView;
    String selectedPhotoName="";
    /**
     * Count of non-empty entries in selectedPhotoName, shown on the attachment badge.
     */
    int cntSelectedPhoto=0;
    final int DIALOG_EMAIL_TO=1;
    boolean is_resend=false;
    DisplayMetrics displaymetrics;
    /**
     * True while the bottom controls are hidden for typing in the body. The focus and layout
     * listeners check it so they only switch visibility on a real change.
     */
    boolean layoutWasHidden=false;
    LinearLayout chooseTimeLayout,showOriginalMessageLayout,attachDocumentLayout,sendButtonLayout;

    public NewMailActivity()
    {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_mail);



        seeOriginalEmail=(Button)findViewById(R.id.seeOriginalEmail);
        // The button stays invisible unless the message is a reply from the inbox, where the
        // branch further down shows it.
        seeOriginalEmail.setVisibility(View.INVISIBLE);

        addAttach = (Button)findViewById(R.id.newAddPhoto);

        layout=(LinearLayout)findViewById(R.id.withOriginalMessageButton);

        // The original-message row starts at zero height with no top margin, so it takes no space
        // until the reply branch enlarges it.
        params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.height =0;
        params.topMargin=0;

        // Every extra is optional, and a null extra leaves the matching field as the layout
        // defines it.
        Intent intent = getIntent();

        String global_to=intent.getStringExtra("to");
        String global_ccBcc=intent.getStringExtra("ccbcc");
        global_subject=intent.getStringExtra("subject");
        String global_attach=intent.getStringExtra("attach");
        global_content=intent.getStringExtra("content");
        global_from_activity=intent.getStringExtra("fromActivity");

        // With no fromActivity this is a fresh message, so the keyboard is forced open for typing
        // straight away.
        if(global_from_activity==null)
        {
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        // Initialize menu

        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The left menu covers two thirds of the screen width, e.g. a 1080 px wide screen gives
        // 1080 - 360 = 720 px.
        int leftMenuSize=(width - width/3);

        leftMenu = new SlidingMenu(this);
        leftMenu.setMode(SlidingMenu.LEFT);
        leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        leftMenu.setShadowWidth(15);
        leftMenu.setFadeDegree(0.0f);
        leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        leftMenu.setBehindWidth(leftMenuSize);
        /**
         * Set custom View in left menu 
         */
        leftMenu.setMenu(R.layout.left_menu);
        leftMenu.setClickable(true);


        // Opening the menu hides the keyboard so it does not sit over the menu.
        leftMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                Log.e("setOnOpenListener", "setOnOpenListener");

                hideSoftKeyboard(NewMailActivity.this);
            }
        });

        bar=getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        // The title colour is applied through an HTML font tag parsed by Html.fromHtml.
        bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_new) + "</font>"));
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));

        // dbHelper serves saved addresses, schedule rows, unread and scheduled counts, and the
        // stored login for the whole activity.
        dbHelper = new MailsTable(this);
        final ArrayAdapter<String> timesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, timeListData);

        timesAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timesList = (Spinner) findViewById(R.id.send_mail_after);
        timesList.setAdapter(timesAdapter);
        timesList.setPrompt(getResources().getString(R.string.title_for_time_select));
        timesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // On each selection the visible item's text is recoloured black, which relies on child
            // 0 of the spinner being a TextView.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {  
            	 ((TextView) timesList.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
            	
            	// Recording the position lets onResume see that a choice was made and leave it
            	// alone.
            	localTimeSelection=position;
            	Log.d("Selected", String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The preferred delay label from the default SharedPreferences picks the starting spinner
        // item. An empty or unknown label matches no case and leaves the spinner on its first
        // item.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String regular = prefs.getString(getString(R.string.pref_list), "");
        Log.e("regular", String.valueOf(regular));
        if(regular!=null)
        {
            switch (regular) {
                case "now":
                    timesList.setSelection(0);
                    break;
                case "1 hr":
                    timesList.setSelection(4);
                    break;
                case "5 hr":
                    timesList.setSelection(5);
                    break;
                case "1 min":
                    timesList.setSelection(1);
                    break;
                case "3 min":
                    timesList.setSelection(2);
                    break;
                case "10 min":
                    timesList.setSelection(3);
                    break;
            }
        }

        // These four rows hold the delay picker, the original-message button, the attachment
        // controls and the send button. They are hidden together while the body is being typed.
        chooseTimeLayout=(LinearLayout)findViewById(R.id.chooseTimeLayout);
        showOriginalMessageLayout=(LinearLayout)findViewById(R.id.withOriginalMessageButton);
        attachDocumentLayout=(LinearLayout)findViewById(R.id.attachDocumentLayout);
        sendButtonLayout=(LinearLayout)findViewById(R.id.sendButtonLayout);

        etToEmailAddress = (EditText) findViewById(R.id.eTNewMailTo);
        etToSubject      = (EditText) findViewById(R.id.eTNewMailSubject);
        etToBody         = (EditText) findViewById(R.id.eTNewMailBody);
        etCcBcc          = (EditText) findViewById(R.id.eTNewMailCcBcc);

        // Focus on the body hides the bottom rows, and losing focus shows them again. This runs
        // alongside the layout listener below, with both keeping layoutWasHidden in step.
        etToBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	
            	if(hasFocus)
            	{
            		chooseTimeLayout.setVisibility(View.GONE);
            		showOriginalMessageLayout.setVisibility(View.GONE);
            		attachDocumentLayout.setVisibility(View.GONE);
            		sendButtonLayout.setVisibility(View.GONE);
            		layoutWasHidden=true;
            	}
            	
            	if(!hasFocus)
            	{
            		chooseTimeLayout.setVisibility(View.VISIBLE);
            		showOriginalMessageLayout.setVisibility(View.VISIBLE);
            		attachDocumentLayout.setVisibility(View.VISIBLE);
            		sendButtonLayout.setVisibility(View.VISIBLE);
            		layoutWasHidden=false;
            	}
            	
            }
        });
        
        // A layout listener on the root view detects the soft keyboard from the change in visible
        // height, because the keyboard's opening and closing give no direct callback here.
        final View activityRootView = findViewById(R.id.activityRoot);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // Root view height minus the visible frame height. For example, a 1920 px root
                // with a 1100 px visible frame gives 820, which is taken as the keyboard being
                // shown.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                	
                	  // Hides the controls only when the body has focus and they are still
                	  // showing, so typing in the address or subject fields keeps them visible.
                	  if(layoutWasHidden==false  && etToBody.isFocused())
                      {
                      	 chooseTimeLayout.setVisibility(View.GONE);
                     		showOriginalMessageLayout.setVisibility(View.GONE);
                     		attachDocumentLayout.setVisibility(View.GONE);
                     		sendButtonLayout.setVisibility(View.GONE);
                     		layoutWasHidden=true;
                      }
                	
                } else {
                    // keyboard probably just became hidden

                	if(layoutWasHidden==true)
                    {
                		// Any closing of the keyboard restores the controls if they were hidden,
                		// whichever field had focus.
                		chooseTimeLayout.setVisibility(View.VISIBLE);
                		showOriginalMessageLayout.setVisibility(View.VISIBLE);
                		attachDocumentLayout.setVisibility(View.VISIBLE);
                		sendButtonLayout.setVisibility(View.VISIBLE);
                		layoutWasHidden=false;
                    }
                }
            }
        });



        Matcher m;
        if(global_to!=null)
        {
            Pattern p = Pattern.compile("<(.*?)>");
            m = p.matcher(global_to);

            while (m.find())
            {
                global_to=m.group(1);
            }

            etToEmailAddress.setText(global_to);
            // Places the cursor after the prefilled address.
            etToEmailAddress.setSelection(etToEmailAddress.getText().length());

        }
        if(global_ccBcc!=null)
        {
            etCcBcc.setText(global_ccBcc);
        }

        // Inbox replies get the re string in front of the original subject, and other sources
        // reuse the subject unchanged. Without fromActivity the subject extra is ignored.
        if(global_subject!=null && global_from_activity!=null)
        {
            if(global_from_activity.equals("inbox"))
                etToSubject.setText(getString(R.string.re) + global_subject);
            else
                etToSubject.setText(global_subject);

        }

        if(global_attach!=null)
        {
            // The attach extra uses the same "*"-separated format as selectedPhotoName. Only
            // non-empty pieces are counted, so "a.jpg*b.png*" gives 2.
            selectedPhotoName=global_attach;
            for(String attached : selectedPhotoName.split("\\*"))
                if(attached.length()>0) cntSelectedPhoto++;
        }


        if(global_content!=null && global_from_activity!=null)
        {


            // For inbox replies the original HTML is kept out of the body. It is shown by the
            // dialog button and placed in front of the typed text in send_message.
            if(global_from_activity.equals("inbox"))
            {
                seeOriginalEmail.setVisibility(View.VISIBLE);

                float density = getResources().getDisplayMetrics().density;
                // 42 dp converted to pixels and rounded to the nearest whole number, e.g. density
                // 2.0 gives 84 + 0.5 = 84.5, which the int cast makes 84.
                int pixels= (int) (42 * density + 0.5f);
                params.height = pixels;
                params.topMargin=5;
            }
            else
                etToBody.setText(global_content);
        }

        // Any fromActivity value that does not contain "settings" sets is_resend.
        if(global_from_activity!=null && !global_from_activity.contains("settings"))
        {
            is_resend=true;
        }
        File mPath;

        // The file dialog starts in a DIR folder on external storage when that storage is mounted,
        // and at the filesystem root otherwise.
        if(this.ifSDCardExist())
        {
            Log.e("SD card", "exist");
            mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
            Log.e("ExternalStorage", Environment.getExternalStorageDirectory() + "//DIR//");
        }
        else
        {
            Log.e("SD card", "not exist");
            mPath = new File("/");
            Log.e("ExternalStorage", "//DIR//");
        }

        fileDialog = new FileDialog(this, mPath);

        // The dialog lists only files ending in .jpg, .gif or .png.
        fileDialog.setFileEndsWith(new String[] {
                ".jpg", ".gif", ".png"});


        // A file picked in this dialog replaces the whole attachment string with its single path,
        // written without a trailing "*".
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                selectedPhotoName=file.toString();
                Log.d(getClass().getName(), "selected file " + file.toString());
            }
        });



        // The scheduled badge is always created and kept in a field so onOptionsItemSelected can
        // refresh it. It is shown only when the count is positive.
        View sched = findViewById(R.id.scheduled_counter);
        leftMenuShed = new BadgeView(this, sched);
        int cntSchedMails=dbHelper.getCountEmailsForSchedTask();
        leftMenuShed.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
        leftMenuShed.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
        if(cntSchedMails>0)
        {
            leftMenuShed.setText(String.valueOf(cntSchedMails));
            leftMenuShed.show();
        }

        // The unread-inbox badge is created only when unread mails exist and is held in a local
        // variable, so this screen never refreshes it afterwards.
        int cntNotReadInboxMails=dbHelper.getCountNotReadEmail();

        if(cntNotReadInboxMails>0)
        {
            View inbox_counter = findViewById(R.id.inbox_counter);
            BadgeView leftMenuInbox = new BadgeView(this, inbox_counter);
            leftMenuInbox.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
            leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
            leftMenuInbox.setText(String.valueOf(cntNotReadInboxMails));
            leftMenuInbox.show();

        }
    }

    /**
     * Acts only on RESULT_OK, so a cancelled chooser or viewer leaves the attachments as they
     * were. mBadgeView is assigned in onCreateOptionsMenu, so the options menu must exist before a
     * result arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // path stays "" for a viewer result. Every string contains "", so the append step at the
        // end is skipped in that case.
        String path="";
        if (resultCode == RESULT_OK)
        {
            Log.e("requestCode",String.valueOf(requestCode));
            if(requestCode==SEE_ADDED_PICTURES)
            {
            	
            	Log.e("I'm here", "SEE_ADDED_PICTURES");
            	
            	
                String[] namePictures = data.getStringArrayExtra("imageUrls");

                cntSelectedPhoto=0;
                String newSelectedPhotoName="";
                for (int j=0; j<namePictures.length; j++) {
                    cntSelectedPhoto++;
                    newSelectedPhotoName+=namePictures[j]+"*";
                }

                if(cntSelectedPhoto>0)
                {
                    mBadgeView.setText(String.valueOf(cntSelectedPhoto));
                    mBadgeView.show();
                }
                else
                    mBadgeView.hide();

                selectedPhotoName=newSelectedPhotoName;

            }


            else if(requestCode==PICK_FROM_FILE)
            {


                // A gallery content URI resolves through MediaStore. When that yields null, the
                // URI's own path is used, as for a file-manager URI.
                mImageCaptureUri = data.getData();

                 path = getRealPathFromURI(mImageCaptureUri); //from Gallery

                 if (path == null)
                 {
                     path = mImageCaptureUri.getPath(); //from File Manager
                 }
                 if (path != null)
                 {
                     BitmapFactory.decodeFile(path);
                  }
            }
            else
            {

                // Any other request code reuses the path of mImageCaptureUri from the last
                // PICK_FROM_FILE result.
                path=mImageCaptureUri.getPath();
                BitmapFactory.decodeFile(path);
            }

            Log.e("path",path);

            if(path!=null && !selectedPhotoName.contains(path))
            {
                cntSelectedPhoto++;

                if(cntSelectedPhoto>0)
                {
                    mBadgeView.setText(String.valueOf(cntSelectedPhoto));
                    mBadgeView.show();
                }
                else
                    mBadgeView.hide();

                if(selectedPhotoName.length()>0)
                {
                    if(selectedPhotoName.substring(selectedPhotoName.length()-1).equals("*"))
                        selectedPhotoName+=path+"*";
                    else
                        selectedPhotoName+="*"+path+"*";
                }
                else
                    selectedPhotoName+=path+"*";
            }


        }
    }

    /**
     * Returns the MediaStore file path for a content URI, or null when the query gives no cursor,
     * no row or no such column. managedQuery ties the cursor to this activity's lifecycle, so it is
     * not closed here.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if(cursor != null && cursor.moveToFirst())
        {
            int column_index  = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if(column_index >= 0)
                res =  cursor.getString(column_index);
        }
        return res;
    }




    /**
     * Hides the keyboard using the window token of the activity's content view. Being static, it
     * needs only the activity passed in.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Reads the form and checks the stored account, the recipient and the optional cc/bcc address.
     * On valid input it writes a row to the schedule table: either a delayed row with status "q"
     * and a send time of now plus the chosen delay, or a row with status "s" and the current time
     * that is also passed to SendMailAsyncTask at once. Each failed check shows a toast and leaves
     * the screen as it is.
     */
    public void send_message(View v) {


        if(ifSDCardExist())
            Log.d("SD card","YES");
        else
            Log.d("SD card","NO");

        String  from_email_address="",
                from_password="",
                to_email_address,
                to_subject,
                to_body,
                ccBcc,server="";

        // A plain intent with no extras, started only after a successful send or schedule, so the
        // next compose screen begins empty.
        Intent intent = new Intent(this, NewMailActivity.class);
        to_email_address=etToEmailAddress.getText().toString();
        to_subject=etToSubject.getText().toString();
        to_body=etToBody.getText().toString();

        // For inbox replies the original content comes first, directly followed by the typed text
        // with no separator in between.
        if(global_from_activity!=null && global_from_activity.equals("inbox"))
            to_body=global_content+to_body;

        ccBcc=etCcBcc.getText().toString();

        // Indexes 1 to 3 of the stored authentication row are used as the sender address, the
        // Base64-encoded password, and the server.
        String auth_data[]=dbHelper.GetAuthentication();
        // When no authentication row comes back, sender, password and server keep their empty
        // defaults, so the length check below fails.
        if(auth_data!=null)
        {
            from_email_address=auth_data[1];
            // The stored password is decoded with Base64.DEFAULT and turned into a String using
            // the platform's default charset.
            from_password= new String(Base64.decode(auth_data[2], Base64.DEFAULT));
            server = auth_data[3];
        	Log.e("server", server);
        }

        // Sending needs a sender, a non-empty password and a recipient. Otherwise the generic
        // error toast is shown.
        if(from_email_address.length() > 0
                && from_password.length() > 0
                && to_email_address.length() > 0)
        {

            if(validEmail(to_email_address))
            {


                // An empty cc/bcc field is allowed. A non-empty one must also be a single valid
                // address.
                if(ccBcc.length()>0 && !validEmail(ccBcc))
                {
                    Toast toast = Toast.makeText(this, R.string.invalid_email_ccBcc, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else
                {
                    // and put record into the sqlite database
                    Integer idImeil=dbHelper.getEmailID(to_email_address);

                    Log.d("idImeil", String.valueOf(idImeil));
                    ContentValues cv = new ContentValues();

                    // New addresses are saved so the pick-address dialogs can offer them later.
                    // The ContentValues keys are MailsTable's column names, trailing space included.
                    if(idImeil==null)
                    {
                        cv.put(MailsTable.FIELD_ADDRESS_EMAIL,to_email_address);
                        dbHelper.addNewEmaillAddress(cv);

                    }

                    // insert to sqlite database
                    if(ccBcc.length()>0)
                    {
                        // The cc/bcc address is recorded the same way when it is not yet known.
                        if(dbHelper.getEmailID(ccBcc)==null)
                        {

                            ContentValues cv1 = new ContentValues();
                            cv1.put(MailsTable.FIELD_ADDRESS_EMAIL, ccBcc);
                            dbHelper.addNewEmaillAddress(cv1);
                        }
                    }

                    // The spinner's label text, not its position, selects the branch: any label
                    // without "now" is scheduled for later.
                    String time_send = timesList.getSelectedItem().toString();

                    if(!time_send.contains("now"))
                    {
                        ContentValues sched = new ContentValues();
                        sched.put(MailsTable.FIELD_SCHED_TO, to_email_address);
                        sched.put(MailsTable.FIELD_SCHED_CCBCC, ccBcc);
                        sched.put(MailsTable.FIELD_SCHED_SUBJECT, to_subject);
                        sched.put(MailsTable.FIELD_SCHED_BODY, to_body);
                        sched.put(MailsTable.FIELD_SCHED_FILEPATH, selectedPhotoName);

                        // Delays in milliseconds, e.g. "10 min" is 10 * 60 * 1000 = 600000. A
                        // label not listed here leaves 0, which schedules for the current time.
                        int time_after_send=0;
                        switch (time_send) {
                            case "1 min":
                                time_after_send = 60000;
                                break;
                            case "3 min":
                                time_after_send = 180000;
                                break;
                            case "10 min":
                                time_after_send = 600000;
                                break;
                            case "1 hr":
                                time_after_send = 3600000;
                                break;
                            case "5 hr":
                                time_after_send = 18000000;
                                break;
                        }

                        Time time=new Time();
                        time.setToNow();

                        // Time.toMillis(false) gives the current epoch milliseconds. For "1 hr"
                        // the stored send time is that value plus 3600000, saved as a decimal
                        // string.
                        long t= time.toMillis(false) + time_after_send;

                        sched.put(MailsTable.FIELD_SCHED_SEND_TIME, Long.toString(t));
                        sched.put(MailsTable.FIELD_SCHED_STATUS,"q");

                        // insert to sqlite database
                        dbHelper.addNewSchedTask(sched);

                        Log.d("TIME t",Long.toString(t));
                        Log.d("time.toMillis(false)",Long.toString(time.toMillis(false)));

                        Toast toast = Toast.makeText(this, R.string.email_was_added_schedule, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                    else {
                        // The immediate branch builds the same columns as the delayed one,
                        // differing only in send time and status.
                        ContentValues sched = new ContentValues();
                        sched.put(MailsTable.FIELD_SCHED_TO, to_email_address);
                        sched.put(MailsTable.FIELD_SCHED_CCBCC, ccBcc);
                        sched.put(MailsTable.FIELD_SCHED_SUBJECT, to_subject);
                        sched.put(MailsTable.FIELD_SCHED_BODY, to_body);
                        sched.put(MailsTable.FIELD_SCHED_FILEPATH, selectedPhotoName);
                        Time time=new Time();
                        time.setToNow();

                        sched.put(MailsTable.FIELD_SCHED_SEND_TIME, Long.toString(time.toMillis(false)));
                        // The immediate send is still recorded, with status "s" and the current
                        // time, before the background task starts. The task receives, in order:
                        // sender, password, recipient, subject, body, attachment string, cc/bcc
                        // and server.
                        sched.put(MailsTable.FIELD_SCHED_STATUS,"s");

                        // insert to sqlite database
                        dbHelper.addNewSchedTask(sched);

                        // the new thread that will run without ui

                        new SendMailAsyncTask(this).execute(from_email_address, from_password,
                                to_email_address, to_subject, to_body, selectedPhotoName,ccBcc,server);

                        // The success toast appears as soon as the task is started, before its
                        // outcome is known.
                        Toast toast = Toast.makeText(this, R.string.success_email_sending, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }


                    Log.d("timesList", time_send);
                    // After a send or schedule a new, empty compose screen is opened on top of
                    // this one.
                    startActivity(intent);

                }

            }
            else
            {
                // Reached when the To address fails validEmail.
                Toast toast = Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else
        {

            // Reached when the sender, the password or the recipient is empty.
            Toast toast = Toast.makeText(this, R.string.error_email_sending, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


    }

    /**
     * Lists every address from getAllEmail in a single-choice dialog and copies the tapped one
     * into the To field, replacing its text. With no saved addresses a single placeholder item is
     * shown, and a tap on it is ignored by comparing it with the same string resource.
     */
    public void email_address_select_click(View v){

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getString(R.string.choose_email));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        String[] emails=dbHelper.getAllEmail();

        if(emails.length!=0)
        {
            for(int k=0;k<emails.length;k++)
                arrayAdapter.add(emails[k]);
        }
        else
        {
            arrayAdapter.add(getString(R.string.no_emails_added_before));
        }


        builderSingle.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String amaddr = arrayAdapter.getItem(which);

                        if(!amaddr.equals(getString(R.string.no_emails_added_before))) {
                            etToEmailAddress.setText(amaddr);
                            etToEmailAddress.setSelection(etToEmailAddress.getText().length());
                        }



                    }
                });
        builderSingle.show();
    }

    /**
     * Same dialog as email_address_select_click, but the chosen address replaces the cc/bcc field.
     */
    public void email_address_select_CC_BCC_click(View v){
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getString(R.string.choose_email));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        String[] emails=dbHelper.getAllEmail();
        Log.e("emails.length", String.valueOf(emails.length));

        if(emails.length!=0)
        {
            for(int k=0;k<emails.length;k++)
                arrayAdapter.add(emails[k]);
        }
        else
        {
            arrayAdapter.add(getString(R.string.no_emails_added_before));
        }


        builderSingle.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String amaddr = arrayAdapter.getItem(which);

                        if(!amaddr.equals(getString(R.string.no_emails_added_before))) {
                            etCcBcc.setText(amaddr);
                            etCcBcc.setSelection(etCcBcc.getText().length());
                        }


                    }
                });
        builderSingle.show();
    }

    /**
     * Renders the original HTML in a WebView inside a dialog titled with the original subject.
     * Both values come from the starting Intent, and the button that opens the dialog is made
     * visible only for inbox replies.
     */
    public void show_original_message_dialog(View v)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(global_subject);

        WebView wv = new WebView(this);
		wv.loadDataWithBaseURL("/", global_content, "text/html",  "UTF-8", "");

        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alert.show();

    }


    /**
     * Hides the keyboard, then opens the picture viewer with the current attachment paths. When
     * there are none, it simulates a tap on the add-attachment button instead.
     */
    public void see_file(View v){


        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);



        Log.d("see_file","see_file");


        Intent intent = new Intent(this, SeePictureActivity.class);

        if(selectedPhotoName.length()>0)
        {
            if(selectedPhotoName.substring(selectedPhotoName.length()-1).equals("*")) {
                selectedPhotoName = selectedPhotoName.substring(0, selectedPhotoName.length() - 1);

            }
            Log.d("selectedPhotoName",selectedPhotoName);


            String[] myStringArray = selectedPhotoName.split("\\*");
            intent.putExtra("imageUrls", myStringArray);
            // The edited list returns to onActivityResult under SEE_ADDED_PICTURES.
            startActivityForResult(intent, SEE_ADDED_PICTURES);
        }
        else
        {
            addAttach.performClick();
        }

    }

    /**
     * Same flow as see_file, reached from the action-bar attachments item, its icon or its badge.
     */
    public void startSeeAttachmentsActivity(MenuItem item){

    	
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);




        Log.d("see_file","see_file");


        Intent intent = new Intent(this, SeePictureActivity.class);

        if(selectedPhotoName.length()>0)
        {
            if(selectedPhotoName.substring(selectedPhotoName.length()-1).equals("*")) {
                selectedPhotoName = selectedPhotoName.substring(0, selectedPhotoName.length() - 1);

            }
            Log.d("selectedPhotoName",selectedPhotoName);


            String[] myStringArray = selectedPhotoName.split("\\*");
            intent.putExtra("imageUrls", myStringArray);
            startActivityForResult(intent, SEE_ADDED_PICTURES);
        }
        else
        {
            addAttach.performClick();
        }

    }


    public void  add_file(View v)
    {     
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        
         Intent intent = new Intent();
       /*
        * To open up a gallery browser
        */
       intent.setType("image/*");
       intent.setAction(Intent.ACTION_GET_CONTENT);
   	   startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
    }

    /**
     * Replaces the attachments item's view with an ImageButton inside a LinearLayout so a
     * BadgeView can be anchored to the button. A tap on the item, the icon or the badge calls
     * startSeeAttachmentsActivity. mBadgeView is assigned only here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.new_mail_menu, menu);
        final MenuItem menuItem = menu.findItem(R.id.seeAttachments);
        Log.e("menuItem.isEnabled()", String.valueOf(menuItem.isEnabled()));

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        	
        	
        	
        	
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                startSeeAttachmentsActivity(item);
                // Returning false also leaves the click to the normal menu dispatch.
                return false;

            }
        });
        
        
        final ImageButton iconView = new ImageButton(this);
        iconView.setImageDrawable(menuItem.getIcon());
        iconView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        container.addView(iconView);
        iconView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

               startSeeAttachmentsActivity(menuItem);

            }

        });

         
        
        
       
        
        // The badge is not shown here. onActivityResult sets its text and shows it once
        // attachments are added.
        mBadgeView = new BadgeView(this, iconView);

        mBadgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
        mBadgeView.setBadgeBackgroundColor(getResources().getColor(R.color.count_attach_bgr));
        mBadgeView.setTextSize(8);
        mBadgeView.setClickable(true);
        mBadgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startSeeAttachmentsActivity(menuItem);
            }
        });
        

       
        MenuItemCompat.setActionView(menuItem, container);
        return true;
    }

    /**
     * The home button refreshes the scheduled count when the menu is about to open, hides the
     * keyboard and toggles the left menu with animation. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        switch (item.getItemId()) {
            // toggle left menu
            case android.R.id.home:

                // Refreshes the scheduled count just before the menu opens. The badge is shown
                // only when the count is above 0, and hidden otherwise.
                if(!leftMenu.isMenuShowing())
                {

                    int cntSchedMails=dbHelper.getCountEmailsForSchedTask();

                    if(cntSchedMails>0)
                    {
                        leftMenuShed.setText(String.valueOf(cntSchedMails));
                        leftMenuShed.show();
                    }
                    else
                        leftMenuShed.hide();

                }

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                leftMenu.toggle(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open left menu, and the default back handling runs only when the menu
     * is already closed.
     */
    @Override
    public void onBackPressed() {
        Log.e("Back pressed", "yeah");
        if(leftMenu.isMenuShowing())
        {
            hideSoftKeyboard(NewMailActivity.this);
            leftMenu.toggle(true);
        }
        else
            super.onBackPressed();
    }

    public void start_new_mail_activity(View v)
    {
        // Opens another compose screen without extras, so it starts as a fresh message.
        Intent intent = new Intent(this, NewMailActivity.class);
        startActivity(intent);

    }

    public void start_scheduled_activity(View v)
    {
        Intent intent = new Intent(this, ScheduledActivity.class);
        startActivity(intent);

    }


    public void start_inbox_activity(View v)
    {

        Intent intent = new Intent(this, InboxActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an InboxActivity already in the task and closes the
        // activities above it, instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public void start_sent_activity(View v)
    {

        Intent intent = new Intent(this, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the same inbox screen, passing "SENT" under the isSpamFolder extra.
        intent.putExtra("isSpamFolder","SENT");
        startActivity(intent);

    }

    public void start_spam_activity(View v)
    {
        Intent intent = new Intent(this, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the same inbox screen, passing "YES" under the isSpamFolder extra.
        intent.putExtra("isSpamFolder","YES");
        startActivity(intent);

    }

    public void start_history_activity(View v)
    {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);

    }

    public void start_settings_activity(View v)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }


    public void start_log_out(View v)
    {
        // Returns to StartPageActivity, clearing the activities above it, with the stop_auto_login
        // extra set to "stop".
        Intent intent = new Intent(this, StartPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("stop_auto_login","stop");
        startActivity(intent);

    }

    
    public boolean ifSDCardExist()
    {
        // True only when external storage reports MEDIA_MOUNTED. Any other state, including
        // read-only, gives false.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
            return true;

        return false;
    }




   
    public boolean validEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");	     
        Matcher matcher = pattern.matcher(email);
        
       

        return matcher.matches();
}

    /**
     * Saves the four text fields and the attachment string under keys that onRestoreInstanceState
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("to_email_address", etToEmailAddress.getText().toString());
        savedInstanceState.putString("to_subject", etToSubject.getText().toString());
        savedInstanceState.putString("to_body", etToBody.getText().toString());
        savedInstanceState.putString("ccBcc",etCcBcc.getText().toString());
        savedInstanceState.putString("selectedPhotoName",selectedPhotoName);

    }

    /**
     * Restores those values and recounts the non-empty attachment entries, because
     * cntSelectedPhoto itself is not saved. The attachment badge is not touched here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        etToEmailAddress.setText(savedInstanceState.getString("to_email_address"));
        etToSubject.setText(savedInstanceState.getString("to_subject"));
        etToBody.setText(savedInstanceState.getString("to_body"));
        etCcBcc.setText(savedInstanceState.getString("ccBcc"));
        selectedPhotoName= savedInstanceState.getString("selectedPhotoName");
        cntSelectedPhoto=0;
        for(String attached : selectedPhotoName.split("\\*"))
            if(attached.length()>0) cntSelectedPhoto++;


    }

    /**
     * Reapplies the preferred delay only while no spinner position has been recorded, so a user's
     * pick survives pausing. Each time the screen returns, it also closes the left menu without
     * animation and hides the keyboard.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(localTimeSelection<0)
        {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String regular = prefs.getString(getString(R.string.pref_list), "");


            if(regular!=null)
            {
                switch (regular) {
                    case "now":
                        timesList.setSelection(0);
                        break;
                    case "1 hr":
                        timesList.setSelection(4);
                        break;
                    case "5 hr":
                        timesList.setSelection(5);
                        break;
                    case "1 min":
                        timesList.setSelection(1);
                        break;
                    case "3 min":
                        timesList.setSelection(2);
                        break;
                    case "10 min":
                        timesList.setSelection(3);
                        break;
                }
            }

        }

        if(leftMenu.isMenuShowing())
            leftMenu.toggle(false);

        hideSoftKeyboard(NewMailActivity.this);

    }

}
