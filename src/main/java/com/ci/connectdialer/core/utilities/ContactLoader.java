/*
 * Builds CursorLoaders over the Android contacts provider: one finds the phone numbers stored for
 * a contact lookup key, and the other searches contacts that have a phone number by display name.
 * ContactLoader instances only hold the ContactSource given to the constructor.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactLoader
{
	private ContactSource source;

	public ContactLoader(ContactSource src)
	{
		source = src;
	}

	public static CursorLoader createPhoneLoader(Context context, Uri nameUri, String lookupKey)
	{
		// Selects phone-type Data rows for the given lookup key; the key is bound as an argument
		// while the MIME type is inlined as a quoted literal, and DATA1 holds the number for phone
		// rows.
		String selection = ContactsContract.Data.LOOKUP_KEY + " = ?"+ " AND " +
				ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +"'";

		String[] selectionArgs = new String[] {lookupKey};
		return new CursorLoader(context, ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.DATA1}, selection , selectionArgs, null);
	}

	public static CursorLoader createContactSearchLoader(final Context context, String searchKey)
	{
		// A name matches when it starts with the key or has a word after a space starting with it,
		// so "jo" matches "John" and "Mary Jones". The third argument, "1", keeps only contacts
		// with a phone number.
		String selection =
				"(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?" + " OR " +
						ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?" + ") AND " +
						ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";

		// Rows are sorted by upper(display name), so the order ignores case.
		return new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
				selection,
				new String[]{searchKey + "%",
						"% " + searchKey + "%", "1"},
				"upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC ");
	}

	public interface ContactSource
	{
	}

}
