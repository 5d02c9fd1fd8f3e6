/*
 * Runs one IMAPS fetch off the UI thread. doInBackground reads nine string arguments, connects,
 * picks a folder and reads a window of messages from the newest end downwards, turning each one
 * into a MailItem. onPostExecute then passes that list to the handler. The folder is chosen from
 * the folder flag and the host name. The window is set by mailFrom, mailTo, the count already
 * fetched and an optional last-message time in epoch seconds. Message text comes from getText,
 * which walks the MIME tree recursively, and the fields hold the state of a single run, so each
 * instance serves one execute call.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Fetches a page of messages over IMAPS in the background and hands the list to the handler on the
 * UI thread. The handler gets null when connecting fails for an unrecognised reason or the folder
 * can't be listed or opened, and an empty list for a rejected login or an unresolved host. For the
 * special cases below it gets a single item carrying a marker sent time.
 */
public class MailItemsAsyncTask extends AsyncTask<String, Void, ArrayList<MailItem>> {

	Context context;
	OnHandlerMailItems handler;
	MailsTable dbHelper;
	Store store;
	Folder inbox;
	/**
	 * Message count of the opened folder; a count of 0 ends the run with the "00-00-00-71" marker
	 * item.
	 */
	Integer cntMes;
	/**
	 * mailFrom and mailTo give the wanted span of messages; mailTo is cut down to the folder size
	 * when it is larger.
	 */
	Integer mailFrom;
	Integer mailTo;
	Integer tempMailTo;
	String server;
	String spamFolder;
	/**
	 * Epoch seconds of the last known message, as text; an empty value turns every time check
	 * below off.
	 */
	String timeOfLastMessage = "";
	/**
	 * fromToWasChanged makes the loop start at the newest message. firstMessageSeen turns true
	 * once one item has been added. counterWasChange records that the first message was already
	 * older than timeOfLastMessage, which turns the early stop off.
	 */
	boolean fromToWasChanged = false;
	boolean firstMessageSeen = false;
	boolean counterWasChange = false;
	String olegTag = "debugtag";
	String isRefresh;
	/**
	 * Number of messages already fetched, as text; an empty value counts as none.
	 */
	String cntGetedMails;


	public MailItemsAsyncTask(OnHandlerMailItems handler) {
		this.handler = handler;
	}

	/**
	 * Hands over the list, which may be null, before signalling completion, so the handler has the
	 * data by the time its finish hook runs.
	 */
	@Override
	protected void onPostExecute(ArrayList<MailItem> result) {
		super.onPostExecute(result);
		handler.getMailItems(result);
		handler.onPostExecute();
	}

	/**
	 * Runs on the UI thread before doInBackground starts.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		handler.onPreExecute();
	}

	/**
	 * Expects args as: 0 username, 1 password, 2 host, 3 folder flag (checked for "YES" or
	 * "SENT"), 4 mailFrom, 5 mailTo, 6 already-fetched count, 7 refresh flag, 8 last-message time;
	 * 4 and 5 must parse as integers.
	 */
	@SuppressLint("NewApi")
	@Override
	protected ArrayList<MailItem> doInBackground(String... args) {
		boolean success_connect = true;
		boolean wrong_password = false;
		// Switches JavaMail to IMAP over SSL through the process-wide system properties;
		// getDefaultInstance builds the shared default session on its first call and returns that
		// same session afterwards.
		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "imaps");

		Session imapSession = Session.getDefaultInstance(props, null);

        Message result = null;
		try {
			store = imapSession.getStore("imaps");
		} catch (NoSuchProviderException e) {
			Log.e("Get store", "error");
			e.printStackTrace();
		}
		try {

			String username = args[0];
			String pass = args[1];
			server = args[2];
			cntGetedMails = args[6];
			spamFolder = args[3];
			mailFrom = Integer.parseInt(args[4]);
			mailTo = Integer.parseInt(args[5]);
			isRefresh = args[7];
			timeOfLastMessage = args[8];

			Log.d("mailFrom", String.valueOf(mailFrom));
			Log.d("mailTo", String.valueOf(mailTo));

			tempMailTo = mailTo;
			Log.d("timeOfLastMessage", timeOfLastMessage);

			store.connect(server, username, pass);
		} catch (MessagingException e) {
			success_connect = false;
			e.printStackTrace();
			// This server text gets its own marker item, kept apart from the wrong-password
			// result. A failure may come without text.
			String text = String.valueOf(e.getMessage());
			if (text.contains("Please log in via your web browser")) {
				ArrayList<MailItem> list_return = new ArrayList<MailItem>();
				MailItem tempItem = new MailItem();
				tempItem.setMailSentTime("00-00-00-81");
				list_return.add(tempItem);
				return list_return;
			}
			// A rejected login and an unknown host are both treated as wrong_password, which leads
			// to the empty list below.
			if (text.contains("AUTHENTICATIONFAILED")
					|| text.contains("Invalid login") || text.contains("Host is unresolved")) {
				wrong_password = true;
			}
			try {
				store.close();
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("wrong_password", String.valueOf(wrong_password));
		Log.e("success_connect", String.valueOf(success_connect));

		if (wrong_password) {
			ArrayList<MailItem> list_return = new ArrayList<MailItem>();
			return list_return; // пустой список
		} else if (success_connect) {
			Folder[] folders = null;
			try {
				// list("*") returns the account's folders at every level in the server's order,
				// and the position-based picks below rely on that order.
				folders = store.getDefaultFolder().list("*");
			} catch (MessagingException e1) {
				e1.printStackTrace();
				return null;
			}
			String all_folders_name = "";
			String[] f_names = new String[folders.length];
			int z = 0;
			for (Folder fd : folders) {
				f_names[z] = fd.getFullName();
				z++;
				System.out.println(">> " + fd.getFullName());
				all_folders_name = all_folders_name + fd.getFullName();
			}


			Log.e("server", server);
			// With "YES" the folder is taken by name on one host and by its position in the list
			// on the others, e.g. position 4 on the outlook host. "SENT" works the same way with
			// other positions, and any other flag opens the folder named Inbox.
			if (spamFolder.contains("YES")) {// spamFolder
				System.out.println(folders.length);

				if (server.contains("imap.aol.com")) {
					try {
						inbox = store.getFolder("Spam");
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				} else if (server.contains("imap.mail.yahoo.com")) {
					try {
						inbox = store.getFolder(f_names[0]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else if (server.contains("imap-mail.outlook.com")) {
					try {
						inbox = store.getFolder(f_names[4]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else {
					try {
						inbox = store.getFolder(f_names[6]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			} else if (spamFolder.contains("SENT")) {
				Log.d("spamFolder.contains(SENT)", "YES");
				if (server.contains("imap.mail.yahoo.com")) {
					try {
						inbox = store.getFolder(f_names[4]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else if (server.contains("imap-mail.outlook.com")) {
					try {
						inbox = store.getFolder(f_names[2]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else {
					try {
						inbox = store.getFolder(f_names[5]);
					} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}

			} else {
				try {

						inbox = store.getFolder("Inbox");

				} catch (MessagingException e) {
					e.printStackTrace();
				}

			}

			// a folder past the server's list, or one that does not open, fails the fetch
			if (inbox == null) {
				return null;
			}
			try {
				// Opened read-only, so reading bodies here does not set the seen flag on the
				// server.
				inbox.open(Folder.READ_ONLY);
			} catch (MessagingException e) {
				e.printStackTrace();
				return null;
			}

			try {
				cntMes = inbox.getMessageCount();
				Log.e("cntMes", String.valueOf(cntMes));
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}

			if (cntMes == 0) {
				try {
					store.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				ArrayList<MailItem> list_return = new ArrayList<MailItem>();
				MailItem tempItem = new MailItem();
				tempItem.setMailSentTime("00-00-00-71");
				list_return.add(tempItem);
				return list_return;
			}

			Log.e("mailTo", String.valueOf(mailTo));
			Log.e("mailFrom", String.valueOf(mailFrom));
			Log.e("cntMes", String.valueOf(cntMes));
			// Example: cntMes 30, mailTo 40, mailFrom 31, already fetched "10" gives mailTo 30.
			// Since 31 > 30, diff is 30 - 10 = 20 and mailFrom becomes 30 - 20 + 1 = 11.
			if ((cntMes <= mailTo)) {// Случай когда переходим на
				// другой ящик и mailTo > cntMes
				Log.e("mailTo", String.valueOf(mailTo));
				if (mailTo - cntMes > 0) {
					mailTo = cntMes;

					Log.e("mailTo", String.valueOf(mailTo));
					Log.e("mailFrom", String.valueOf(mailFrom));
					Log.e("cntGetedMails", String.valueOf(cntGetedMails));

					Log.e("mailFrom > cntMes", String.valueOf((mailFrom > cntMes)));

					if (mailFrom > mailTo) {
						fromToWasChanged = true;
						int diff = cntMes - (cntGetedMails.length() > 0 ? Integer.parseInt(cntGetedMails) : 0);
						mailFrom = mailTo - diff + 1;
					}
				}
			}



			Log.e("mailTo", String.valueOf(mailTo));
			Log.e("mailFrom", String.valueOf(mailFrom));

			ArrayList<MailItem> list_return = new ArrayList<MailItem>();
			SimpleDateFormat sourceFormat = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat DesiredFormat = new SimpleDateFormat("h:mm a",
					Locale.ENGLISH);
			SimpleDateFormat DesiredFormatRu = new SimpleDateFormat("HH:mm:ss",
					Locale.getDefault());

			int curMess;
			Log.d("cntGetedMails", String.valueOf(cntGetedMails));
			// Reading starts below the messages already fetched: with 50 messages and "20"
			// fetched, it starts at message 30. A fetched count of 50 or more returns the marker
			// item instead.
			if (cntGetedMails.length() > 0) {
				if (Integer.parseInt(cntGetedMails) >= cntMes) {
					try {
						store.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					MailItem tempItem = new MailItem();
					tempItem.setMailSentTime("00-00-00-71");
					list_return.add(tempItem);
					return list_return;
				} else {
					curMess = cntMes - Integer.parseInt(cntGetedMails);
				}
			} else {
				curMess = cntMes;
			}
			Log.d("curMess", String.valueOf(curMess));
			// Once the window has been moved, reading starts at the newest message regardless of
			// how many were fetched before.
			if (fromToWasChanged){
				curMess = cntMes;
			}

			// With a last-message time, the loop may walk down to message 1 and is cut short by the
			// time checks below. Without one, it reads mailTo - mailFrom + 1 messages.
			int counter;
			if (timeOfLastMessage.length()>0) {
				 counter = cntMes - 1;
			}else{
				counter = mailTo-mailFrom;
			}

			// Message numbers count down from curMess: with curMess 30 and counter 19 the loop
			// reads 30 down to 11, and the second test stops it after message 1.
			for (int k = 0; k <= counter && curMess - k > 0; k++) {

				try {
					Log.e("mailFrom == mailTo", String.valueOf(mailFrom == mailTo));
					Log.e("getMessage", String.valueOf(curMess - k));
					// A message that can't be fetched is skipped and adds no item.
					result = inbox.getMessage(curMess - k);

				} catch (MessagingException e) {
					e.printStackTrace();
					continue;
				}
				MailItem tempItem = new MailItem();
				try {
					// Only a seen message is marked not new; any other keeps the value MailItem
					// starts with.
					if (result.getFlags().contains(Flags.Flag.SEEN)){
						tempItem.setNewMessage(false);
					}
					String cur_content = getText(result);
					String attachFiles = "";
					String contentType = result.getContentType();
					// the names of the parts sent as attachments, each followed by a space
					if (contentType.contains("multipart")) {
						Multipart multiPart = (Multipart) result.getContent();
						for (int i = 0; i < multiPart.getCount(); i++) {
							BodyPart part = multiPart.getBodyPart(i);
							if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
								attachFiles += part.getFileName() + " ";
							}
						}
					}
					// The substring spans the whole string, so the trailing space is kept.
					int cnt_attach = attachFiles.length();
					if (cnt_attach > 0) {
						tempItem.setMailAttach(attachFiles.substring(0,
								cnt_attach));
					}
					tempItem.setMailContent(cur_content);
					Log.e("getMessageNumber", String.valueOf(result.getMessageNumber()));
					// The message number is kept so the item can later point back to this message
					// in this folder.
					tempItem.setMessageNumber(result.getMessageNumber());

					// Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so these
					// offsets give the month, day, time and four-digit year. A message without a
					// Date header takes the time it arrived.
					String st = (result.getSentDate() != null ? result.getSentDate()
							: result.getReceivedDate()).toString();
					String y = st.substring(st.length() - 4);
					String mo = st.substring(4, 7);
					String d = st.substring(8, 10);

					// time of day "HH:mm:ss" from Date.toString()
					Date time = sourceFormat.parse(st.substring(11, 19));
					Log.e("time", time.toString());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
					SimpleDateFormat formatter_a = new SimpleDateFormat("yyyy-MMM-dd h:mm a", Locale.ENGLISH);
					// Only the exact default locale ru_RU gets the 24-hour form with seconds.
					// Every other locale gets "h:mm a", so there the seconds value is rounded down
					// to the whole minute.
					if (Locale.getDefault().toString().equals("ru_RU")) { // Russian
						String stime = y + "/" + mo + "/" + d + " "
								+ DesiredFormatRu.format(time);
						tempItem.setMailSentTime(stime);
						// The display string is parsed back, in the default time zone, into whole
						// seconds; slashes are swapped for dashes to fit the formatter. For
						// example, 90061000 ms becomes 90061.
						String getMailSentTime = String.valueOf((formatter.parse(stime.replace("/", "-")).getTime()) / 1000);



						// Only the first item decides: if it is already older than
						// timeOfLastMessage, counter becomes mailTo - 1 so up to mailTo messages
						// are read, and the stop below never fires. Otherwise a later message
						// older than that time ends the run; e.g. with a last time of 1000, items
						// at 1500, 1200 and 900 give two items.
						if (!firstMessageSeen) {
							if (timeOfLastMessage.length() > 0
									&& Integer.parseInt(getMailSentTime) < Integer.parseInt(timeOfLastMessage)) {
								counter = mailTo-1;
								counterWasChange = true;
							}
						}else {
							if (timeOfLastMessage.length() > 0
									&& Integer.parseInt(timeOfLastMessage) >
									Integer.parseInt(getMailSentTime)
									&& !counterWasChange) {
								try {
									store.close();
									if (inbox.isOpen()) {
										inbox.close(true);
									}
								} catch (MessagingException e) {
									e.printStackTrace();
								}
								// Returns without the older message, which was never added.
								return list_return;
							}
						}

						Log.e("getMailSentTime", getMailSentTime);
					} else {
						String stime = y + "-" + mo + "-" + d + " "
								+ DesiredFormat.format(time);
						Log.e("stime", stime);
						tempItem.setMailSentTime(stime);
						// Parsed with formatter_a in English, matching the English AM/PM text that
						// DesiredFormat produced.
						String getMailSentTime = String.valueOf((formatter_a.parse(stime).getTime()) / 1000);
						Log.e("getMailSentTime", getMailSentTime);
						if (!firstMessageSeen) {
							if (timeOfLastMessage.length() > 0
									&& Integer.parseInt(getMailSentTime) < Integer.parseInt(timeOfLastMessage)) {
								counter = mailTo-1;
								counterWasChange = true;
							}
						}else {
							if (timeOfLastMessage.length() > 0
									&& Integer.parseInt(timeOfLastMessage) >
									Integer.parseInt(getMailSentTime)
									&&!counterWasChange) {
								try {
									store.close();
									if (inbox.isOpen()) {
										inbox.close(true);
									}
								} catch (MessagingException e) {
									e.printStackTrace();
								}
								return list_return;
							}
						}
					}

					tempItem.setMailSubject(result.getSubject());
					// Stores the first sender address as text.
					tempItem.setMailFrom(result.getFrom()[0].toString());

				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				list_return.add(tempItem);
				firstMessageSeen = true;
			}


			// The store is closed first and the folder afterwards, and only if it still reports
			// being open.
			try {
				store.close();

			} catch (MessagingException e) {
				e.printStackTrace();
			}
			try {
				if (inbox.isOpen()) {
					inbox.close(true);
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}

			return list_return;
		} else {
			return null;
		}

	}

	/**
	 * For an image part, copies the content, read as a base64 decoder stream, to a file named from
	 * the current milliseconds in the working directory. Then, for any part whose content is a
	 * stream, it copies that stream to image2.png in external storage, replacing an earlier file;
	 * otherwise it prints the content's text.
	 */
	public static void writePart(Part p) throws Exception {
		if (p.getContentType().contains("image/")) {
			System.out.println("content type" + p.getContentType());
			File f = new File("image" + new Date().getTime() + ".jpg");
			DataOutputStream output = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(f)));
			BASE64DecoderStream imageStream = (BASE64DecoderStream) p.getContent();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = imageStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.close();
			Log.e("output", output.toString());

		}

		Object o = p.getContent();
		if (o instanceof InputStream) {
			System.out.println("This is just an input stream");
			System.out.println("---------------------------");
			InputStream is = (InputStream) o;


			String path = Environment.getExternalStorageDirectory()
					+ "/image2.png";
			OutputStream os = new BufferedOutputStream(
					new FileOutputStream(path));
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			if (os != null)
				os.close();


		} else {
			System.out.println("This is an unknown type");
			System.out.println("---------------------------");
			System.out.println(o.toString());
		}
	}

	/**
	 * Reads the part's decoded stream one byte at a time to its end and turns the bytes into a
	 * String using the platform default charset.
	 */
	private String getParsedAttachment(BodyPart p) throws Exception {
		InputStream is = p.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream(256);
		int value;
		while ((value = is.read()) != -1) {
			os.write(value);
		}

		return os.toString();

	}

	/**
	 * Set by getText to whether the last text part it returned was HTML.
	 */
	private boolean textIsHtml = false;

	/**
	 * Returns the first text found in the MIME tree, recursing into multiparts, or null when no
	 * text part exists.
	 */
	private String getText(Part p) throws MessagingException, IOException {

		if (p.isMimeType("text/*")) {
			String s = (String) p.getContent();
			textIsHtml = p.isMimeType("text/html");
			return s;
		}

		if (p.isMimeType("multipart/alternative")) {
			// prefer html text, fall back to plain text
			Multipart mp = (Multipart) p.getContent();
			String text = null;
			// A plain part is kept only as the fallback, and the first HTML part that yields text
			// wins. A part of any other type ends the search with its own result, which may be
			// null.
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) {
					if (text == null)
						text = getText(bp);
					continue;
				} else if (bp.isMimeType("text/html")) {
					String s = getText(bp);
					if (s != null)
						return s;
				} else {
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			// Returns the first part, in order, that yields non-null text.
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}

		return null;
	}

}
