package com.onegravity.contactpicker.core;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the contact picker library's ContactPickerActivity (not served): lists by name the
 * contacts that have a phone number, from the device's contacts provider, in the theme given as
 * EXTRA_THEME, and returns the one picked as a List of Contact under RESULT_CONTACT_DATA.
 */
public class ContactPickerActivity extends ListActivity {

    private final List<Contact> contacts = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getIntExtra("EXTRA_THEME", android.R.style.Theme_Material_Light));
        super.onCreate(savedInstanceState);

        Map<Long, String> names = new LinkedHashMap<Long, String>();
        Map<Long, List<String>> phones = new LinkedHashMap<Long, List<String>>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (!phones.containsKey(id)) {
                    names.put(id, cursor.getString(1));
                    phones.put(id, new ArrayList<String>());
                }
                phones.get(id).add(cursor.getString(2));
            }
            cursor.close();
        }
        for (Long id : names.keySet())
            contacts.add(new Contact(names.get(id), phones.get(id)));
        setListAdapter(new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_1, contacts));
    }

    /**
     * A tap ends the screen at once with a one-element list holding that row's contact, unlike the
     * library's picker, which lets several contacts be checked and returns them together once the
     * choice is confirmed.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ArrayList<Contact> picked = new ArrayList<Contact>(Collections.singletonList(contacts.get(position)));
        setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked));
        finish();
    }
}
