/*
 * Callbacks receiving a message number, and a success flag with that number.
 */
package com.zennonex.qmail;

public interface OnDeleteMessage {

    void deleteFromDbAfterDeleteFromServer(String deleteMessageNumber);

    void successDelete(boolean success, String messageNumber);

}
