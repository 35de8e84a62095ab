package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the contact picker library's Contact (not served): a contact's name and phone
 * numbers.
 */
public class Contact implements Serializable {

    private final String displayName;
    private final List<String> phones = new ArrayList<String>();

    public Contact(String displayName, List<String> phones) {
        this.displayName = displayName;
        this.phones.addAll(phones);
    }

    public String getPhone(int index) {
        return phones.get(index);
    }

    @Override
    public String toString() {
        return displayName + "\n" + phones;
    }
}
