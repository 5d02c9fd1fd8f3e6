/*
 * Three callbacks: two without arguments, one receiving a MailItem list.
 */
package com.zennonex.qmail;

import java.util.ArrayList;

public interface OnHandlerMailItems {

    void onPreExecute();

    void onPostExecute();

    void getMailItems(ArrayList<MailItem> itemList);

}
