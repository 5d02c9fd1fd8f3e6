package com.zennonex.qmail;

/**
 * One saved address of the address book: its row id and the address.
 */
class EmailBookItem {

	private int id;
	private String email = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
