/*
 * Reads contacts from the Android contacts provider and hands them, field by field, to the core
 * API. parseColumns decodes a request held in a long array into one projection list and one
 * parallel field-id list per category, plus a photo flag. The Parcelable members write and read
 * that state in a fixed order, so a request can be rebuilt from a Parcel. loadContacts then lists
 * the selected contact ids and runs one provider query per requested category. It turns each data
 * row into field-id/value pairs and converts Android type codes into the API's codes. Finally it
 * sends each contact, with optional photo bytes, to the API and ends with setContactsComplete. The
 * lists must be filled by parseColumns or by CREATOR before loadContacts runs, because both the
 * projections and the column positions come from them.
 */
package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the decoded request. An instance starts with empty lists and no photo, and is then filled
 * either by parseColumns or by CREATOR.
 */
class MobileTogetherContacts implements Parcelable {
    /**
     * parseColumns sets this from the request's first value. In loadContacts, false restricts the
     * contacts query to the id from getReadContactId, while true applies no selection, so every
     * contact is read.
     */
    boolean singleContact;
    /**
     * Each category has a Columns/Kinds pair. Columns is the projection for that category's query,
     * and Kinds holds the field id of each requested column at the same index. The Columns list
     * then carries extra trailing entries: LABEL when a type column was requested, and CONTACT_ID
     * whenever the list is not empty. So Columns is always longer than Kinds once anything is
     * requested.
     */
    ArrayList<String> nameColumns = new ArrayList<>();
    ArrayList<Integer> nameKinds = new ArrayList<>();
    /**
     * Address kinds may include FIELD_ADDRESS_TYPE, which loadContacts converts to an ADDRESS_*
     * code instead of reading it as text.
     */
    ArrayList<String> addressColumns = new ArrayList<>();
    ArrayList<Integer> addressKinds = new ArrayList<>();
    /**
     * Email kinds may include FIELD_EMAIL_TYPE, which is converted to an EMAIL_* code or to the
     * custom label.
     */
    ArrayList<String> emailColumns = new ArrayList<>();
    ArrayList<Integer> emailKinds = new ArrayList<>();
    /**
     * Phone kinds may include FIELD_PHONE_TYPE, which is converted to a PHONE_* code or to the
     * custom label.
     */
    ArrayList<String> phoneColumns = new ArrayList<>();
    ArrayList<Integer> phoneKinds = new ArrayList<>();
    /**
     * Note values are the only ones whose empty strings are dropped as well as nulls.
     */
    ArrayList<String> noteColumns = new ArrayList<>();
    ArrayList<Integer> noteKinds = new ArrayList<>();
    /**
     * Organization values (title, company, department) are copied as plain text, with no type
     * conversion.
     */
    ArrayList<String> organizationColumns = new ArrayList<>();
    ArrayList<Integer> organizationKinds = new ArrayList<>();
    /**
     * Website kinds may include FIELD_WEBSITE_TYPE, which is converted to a WEBSITE_* code or to
     * the custom label.
     */
    ArrayList<String> websiteColumns = new ArrayList<>();
    ArrayList<Integer> websiteKinds = new ArrayList<>();
    /**
     * Only FIELD_PHOTO sets this. It adds no projection column; instead, loadContacts opens a
     * separate photo stream for each contact.
     */
    boolean withPhoto = false;

    /**
     * One value for one requested field. column is the FIELD_* id. value is a String for text and
     * custom labels, or an Integer for a converted type code. The output loop dispatches on this
     * runtime type, so a null label is silently ignored.
     */
    private static class ColumnValue {
        Integer column;
        Object value;

        ColumnValue(Integer column, Object value) {
            this.column = column;
            this.value = value;
        }
    }

    /**
     * One provider data row belonging to a contact. kind is a ROW_* id. values follow the request
     * order and hold only the columns that produced something.
     */
    private static class ContactRow {
        Integer kind;
        ArrayList<ColumnValue> values = new ArrayList<>();

        ContactRow(Integer kind) {
            this.kind = kind;
        }
    }

    /**
     * All rows collected for one contact, in query order: names, addresses, emails, phones, notes,
     * organizations, then websites.
     */
    private static class ContactRowList extends ArrayList<ContactRow> {
    }

    /**
     * Maps contact id to its rows. Because it is a TreeMap, contacts reach the API in ascending id
     * order. Its key set also decides which data rows are kept.
     */
    private static class ContactMap extends TreeMap<Integer, ContactRowList> {
    }

    // Row kinds and field ids exchanged with the core API
    private final static int
            ROW_NAME = 3,
            ROW_PHOTO = 4,
            ROW_ADDRESS = 5,
            ROW_ORGANIZATION = 6,
            ROW_PHONE = 7,
            ROW_EMAIL = 8,
            ROW_WEBSITE = 9,
            ROW_NOTE = 10,
            FIELD_NAME_PREFIX = 11,
            FIELD_GIVEN_NAME = 12,
            FIELD_MIDDLE_NAME = 13,
            FIELD_FAMILY_NAME = 14,
            FIELD_NAME_SUFFIX = 15,
            FIELD_PHOTO = 16,
            FIELD_ADDRESS_TYPE = 17,
            FIELD_COUNTRY = 18,
            FIELD_POSTCODE = 19,
            FIELD_CITY = 20,
            FIELD_STREET = 21,
            FIELD_JOB_TITLE = 22,
            FIELD_COMPANY = 23,
            FIELD_DEPARTMENT = 24,
            FIELD_PHONE_TYPE = 25,
            FIELD_PHONE_NUMBER = 26,
            FIELD_EMAIL_TYPE = 27,
            FIELD_EMAIL_ADDRESS = 28,
            FIELD_WEBSITE_TYPE = 29,
            FIELD_WEBSITE_URL = 30,
            FIELD_NOTE = 31,

            // Phone type values
            PHONE_MOBILE = 10,
            PHONE_MAIN = 11,
            PHONE_HOME = 13,
            PHONE_FAX_HOME = 14,
            PHONE_OTHER_FAX = 15,
            PHONE_PAGER = 16,
            PHONE_WORK = 17,
            PHONE_FAX_WORK = 18,
            PHONE_CALLBACK = 19,
            PHONE_CAR = 20,
            PHONE_COMPANY_MAIN = 21,
            PHONE_ISDN = 22,
            PHONE_RADIO = 23,
            PHONE_TELEX = 24,
            PHONE_OTHER = 25,
            PHONE_TTY_TDD = 26,
            PHONE_WORK_MOBILE = 27,
            PHONE_ASSISTANT = 28,
            PHONE_MMS = 29,

            // Email, website and address type values
            EMAIL_HOME = 31,
            EMAIL_WORK = 32,
            EMAIL_MOBILE = 33,
            EMAIL_OTHER = 34,
            WEBSITE_HOMEPAGE = 36,
            WEBSITE_BLOG = 38,
            WEBSITE_PROFILE = 39,
            WEBSITE_HOME = 40,
            WEBSITE_WORK = 41,
            WEBSITE_FTP = 42,
            WEBSITE_OTHER = 43,
            ADDRESS_HOME = 44,
            ADDRESS_OTHER = 45,
            ADDRESS_WORK = 46;

    /**
     * Decodes the request starting at kinds[pos]: a mode value, a column count, then that many
     * field ids. It returns the index just past the last value it consumed. Example: starting at
     * pos 5 with values 2, 3, 25, 26, 16 gives singleContact true, phoneColumns [TYPE, NUMBER,
     * LABEL, CONTACT_ID], phoneKinds [25, 26] and withPhoto true, and the method returns 10.
     */
    int parseColumns(long[] kinds, int pos) {
        boolean hasPhoneLabel = false;
        boolean hasAddressLabel = false;
        boolean hasEmailLabel = false;
        boolean hasWebsiteLabel = false;
        // Only the value 2 gives true; any other value gives false.
        singleContact = kinds[pos++] == 2L;
        // The count is narrowed from long to int. Each of the following values is treated as one
        // field id.
        int columnCount = (int) kinds[pos++];
        for (int k = 0; k < columnCount; ++k) {
            // Each id consumes exactly one slot, even when the switch has no case for it, so
            // unknown ids are skipped without shifting the later ones.
            final int kind = (int) kinds[pos++];
            // A duplicated id adds its column and kind twice, and both copies are read later. A
            // duplicated type id still adds only one LABEL column, because the has-label flags are
            // plain booleans.
            switch (kind) {
                case FIELD_NAME_PREFIX:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                    nameKinds.add(kind);
                    break;
                case FIELD_GIVEN_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    nameKinds.add(kind);
                    break;
                case FIELD_MIDDLE_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                    nameKinds.add(kind);
                    break;
                case FIELD_FAMILY_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    nameKinds.add(kind);
                    break;
                case FIELD_NAME_SUFFIX:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
                    nameKinds.add(kind);
                    break;
                // The photo is not a data-table column, so no list changes; only the flag is set.
                case FIELD_PHOTO:
                    withPhoto = true;
                    break;
                // Requesting a type column is what causes LABEL to be added to the projection
                // later. loadContacts reads that LABEL column for TYPE_CUSTOM entries.
                case FIELD_ADDRESS_TYPE:
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                    addressKinds.add(kind);
                    hasAddressLabel = true;
                    break;
                case FIELD_COUNTRY:
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                    addressKinds.add(kind);
                    break;
                case FIELD_POSTCODE:
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    addressKinds.add(kind);
                    break;
                case FIELD_CITY:
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    addressKinds.add(kind);
                    break;
                case FIELD_STREET:
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    addressKinds.add(kind);
                    break;
                case FIELD_JOB_TITLE:
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.TITLE);
                    organizationKinds.add(kind);
                    break;
                case FIELD_COMPANY:
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    organizationKinds.add(kind);
                    break;
                case FIELD_DEPARTMENT:
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
                    organizationKinds.add(kind);
                    break;
                case FIELD_PHONE_TYPE:
                    phoneColumns.add(ContactsContract.CommonDataKinds.Phone.TYPE);
                    phoneKinds.add(kind);
                    hasPhoneLabel = true;
                    break;
                case FIELD_PHONE_NUMBER:
                    phoneColumns.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phoneKinds.add(kind);
                    break;
                case FIELD_EMAIL_TYPE:
                    emailColumns.add(ContactsContract.CommonDataKinds.Email.TYPE);
                    emailKinds.add(kind);
                    hasEmailLabel = true;
                    break;
                case FIELD_EMAIL_ADDRESS:
                    emailColumns.add(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    emailKinds.add(kind);
                    break;
                case FIELD_WEBSITE_TYPE:
                    websiteColumns.add(ContactsContract.CommonDataKinds.Website.TYPE);
                    websiteKinds.add(kind);
                    hasWebsiteLabel = true;
                    break;
                case FIELD_WEBSITE_URL:
                    websiteColumns.add(ContactsContract.CommonDataKinds.Website.URL);
                    websiteKinds.add(kind);
                    break;
                case FIELD_NOTE:
                    noteColumns.add(ContactsContract.CommonDataKinds.Note.NOTE);
                    noteKinds.add(kind);
                    break;
            }
        }
        // The label column comes right after the requested columns
        if (hasPhoneLabel)
            phoneColumns.add(ContactsContract.CommonDataKinds.Phone.LABEL);
        // Appending the labels before CONTACT_ID is what keeps each LABEL at the index equal to
        // the size of the matching Kinds list.
        if (hasAddressLabel)
            addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
        if (hasEmailLabel)
            emailColumns.add(ContactsContract.CommonDataKinds.Email.LABEL);
        if (hasWebsiteLabel)
            websiteColumns.add(ContactsContract.CommonDataKinds.Website.LABEL);
        // CONTACT_ID is added only to non-empty lists, so a category that was not requested stays
        // empty and its query is skipped. Its position does not need to be fixed, because
        // loadContacts looks it up by name.
        if (!nameColumns.isEmpty())
            nameColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!addressColumns.isEmpty())
            addressColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!emailColumns.isEmpty())
            emailColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!phoneColumns.isEmpty())
            phoneColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!noteColumns.isEmpty())
            noteColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!organizationColumns.isEmpty())
            organizationColumns.add(ContactsContract.Data.CONTACT_ID);
        if (!websiteColumns.isEmpty())
            websiteColumns.add(ContactsContract.Data.CONTACT_ID);
        // The caller can continue decoding from this index.
        return pos;
    }

    /**
     * Rebuilds an instance by reading every field in exactly the order writeToParcel writes them.
     * Any change to one side must be mirrored on the other, or the later fields land in the wrong
     * members.
     */
    public static final Parcelable.Creator<MobileTogetherContacts> CREATOR = new Parcelable.Creator<MobileTogetherContacts>() {
        @Override
        public MobileTogetherContacts createFromParcel(Parcel in) {
            MobileTogetherContacts contacts = new MobileTogetherContacts();
            // The flag travels as an int, where 1 means true.
            contacts.singleContact = in.readInt() == 1;
            //noinspection unchecked
            contacts.nameColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.nameKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.addressColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.addressKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.emailColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.emailKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.phoneColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.phoneKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.noteColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.noteKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.organizationColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.organizationKinds = (ArrayList<Integer>) in.readSerializable();
            //noinspection unchecked
            contacts.websiteColumns = (ArrayList<String>) in.readSerializable();
            //noinspection unchecked
            contacts.websiteKinds = (ArrayList<Integer>) in.readSerializable();
            // withPhoto is read last, matching its position at the end of writeToParcel.
            contacts.withPhoto = in.readInt() == 1;
            return contacts;
        }

        @Override
        public MobileTogetherContacts[] newArray(int i) {
            // Returns an array of nulls of the requested length, as Parcelable.Creator requires.
            return new MobileTogetherContacts[i];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract that CREATOR reads back: the flag, then the
        // fourteen lists in pairs, then withPhoto.
        dest.writeInt(singleContact ? 1 : 0);
        // Each ArrayList of String or Integer is Serializable, so it can be written whole with
        // writeSerializable.
        dest.writeSerializable(nameColumns);
        dest.writeSerializable(nameKinds);
        dest.writeSerializable(addressColumns);
        dest.writeSerializable(addressKinds);
        dest.writeSerializable(emailColumns);
        dest.writeSerializable(emailKinds);
        dest.writeSerializable(phoneColumns);
        dest.writeSerializable(phoneKinds);
        dest.writeSerializable(noteColumns);
        dest.writeSerializable(noteKinds);
        dest.writeSerializable(organizationColumns);
        dest.writeSerializable(organizationKinds);
        dest.writeSerializable(websiteColumns);
        dest.writeSerializable(websiteKinds);
        dest.writeInt(withPhoto ? 1 : 0);
    }

    /**
     * Runs the queries described by the decoded request and reports the results to the API taken
     * from the activity. Contacts are collected into contactMap first. The category queries then
     * attach rows, and only after all queries finish does any data go to the API. The photo is
     * fetched per contact during that final pass.
     */
    void loadContacts(MobileTogetherActivityBase activity) {
        ContentResolver cr = activity.getContentResolver();
        String where;
        String[] whereArgs;
        // When false, the query is limited to the one contact id supplied by the API; when true,
        // there is no selection and every contact is listed.
        if (!singleContact) {
            where = ContactsContract.Contacts._ID + " = ?";
            whereArgs = new String[]{activity.GetApi().getReadContactId()};
        } else {
            where = null;
            whereArgs = null;
        }
        // Each array is sized exactly, so toArray fills it in place and the array itself becomes
        // the query projection.
        String[] nameColumnNamesArray = new String[nameColumns.size()];
        String[] addressColumnNamesArray = new String[addressColumns.size()];
        String[] emailColumnNamesArray = new String[emailColumns.size()];
        String[] phoneColumnNamesArray = new String[phoneColumns.size()];
        String[] noteColumnNamesArray = new String[noteColumns.size()];
        String[] organizationColumnNamesArray = new String[organizationColumns.size()];
        String[] websiteColumnNamesArray = new String[websiteColumns.size()];
        // An empty list leaves a zero-length array, and the matching query below is never run.
        if (!nameColumns.isEmpty())
            nameColumns.toArray(nameColumnNamesArray);
        if (!addressColumns.isEmpty())
            addressColumns.toArray(addressColumnNamesArray);
        if (!emailColumns.isEmpty())
            emailColumns.toArray(emailColumnNamesArray);
        if (!phoneColumns.isEmpty())
            phoneColumns.toArray(phoneColumnNamesArray);
        if (!noteColumns.isEmpty())
            noteColumns.toArray(noteColumnNamesArray);
        if (!organizationColumns.isEmpty())
            organizationColumns.toArray(organizationColumnNamesArray);
        if (!websiteColumns.isEmpty())
            websiteColumns.toArray(websiteColumnNamesArray);
        ContactMap contactMap = new ContactMap();
        // Only _ID is projected. This query just decides which contacts take part.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, where, whereArgs, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            // Every selected contact gets an entry, even one with no data rows. Such a contact is
            // still sent through addContact later, with no entries.
            contactMap.put(id, new ContactRowList());
        }
        cursor.close();
        // Each category block runs only when at least one contact was found and that category was
        // requested.
        if (!contactMap.isEmpty() && !nameColumns.isEmpty()) {
            // The data query filters by MIME type only, not by contact. Rows for other contacts
            // are dropped in the loop by the map lookup.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, nameColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    null);
            // The contact id column is located by name, because its index depends on how many
            // label columns were appended.
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                // Rows whose contact was not selected are skipped. With a single-id selection,
                // only that contact's rows survive.
                if (contactRows == null) continue;
                // The row is added before its values are read. A data row where every column is
                // null still becomes an empty entry.
                ContactRow row = new ContactRow(ROW_NAME);
                contactRows.add(row);
                // Index c selects both the field id and the cursor column, because parseColumns
                // put the requested columns first, in the same order as the kinds.
                for (int c = 0; c < nameKinds.size(); ++c) {
                    // Each column is guarded on its own, so a failing column only loses that value
                    // and the rest of the row is still read.
                    try {
                        String value = cursor.getString(c);
                        // Null columns are left out, so the API receives only fields that have a
                        // value.
                        if (value != null)
                            row.values.add(new ColumnValue(nameKinds.get(c), value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !addressColumns.isEmpty()) {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, addressColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_ADDRESS);
                contactRows.add(row);
                for (int c = 0; c < addressKinds.size(); ++c) {
                    try {
                        // FIELD_ADDRESS_TYPE is compared with the unboxed Integer. A type code
                        // with no case below adds nothing for this column.
                        if (FIELD_ADDRESS_TYPE == addressKinds.get(c)) {
                            switch (cursor.getInt(c)) {
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                                    row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_HOME));
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                                    row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_WORK));
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                                    row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_OTHER));
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                                    // The custom label sits at index addressKinds.size(). For
                                    // example, kinds [17, 20] give the projection [TYPE, CITY,
                                    // LABEL, CONTACT_ID], so the label is read from index 2. The
                                    // label may be null, which the output loop ignores.
                                    String label = cursor.getString(addressKinds.size());
                                    row.values.add(new ColumnValue(addressKinds.get(c), label));
                                    break;
                            }
                        } else {
                            String value = cursor.getString(c);
                            if (value != null)
                                row.values.add(new ColumnValue(addressKinds.get(c), value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !emailColumns.isEmpty()) {
            // The email query goes through the Email content URI but keeps the same MIME-type
            // filter and the same row handling as the other categories.
            cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_EMAIL);
                contactRows.add(row);
                for (int c = 0; c < emailKinds.size(); ++c) {
                    try {
                        // Email types are converted to EMAIL_* codes. TYPE_CUSTOM instead yields
                        // the free-text label.
                        if (FIELD_EMAIL_TYPE == emailKinds.get(c)) {
                            switch (cursor.getInt(c)) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                    row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_HOME));
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_WORK));
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                                    row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_OTHER));
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                    row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_MOBILE));
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                                    // The label index equals the number of requested email kinds,
                                    // because LABEL was appended right after them.
                                    String label = cursor.getString(emailKinds.size());
                                    row.values.add(new ColumnValue(emailKinds.get(c), label));
                                    break;
                            }
                        } else {
                            String value = cursor.getString(c);
                            if (value != null)
                                row.values.add(new ColumnValue(emailKinds.get(c), value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !phoneColumns.isEmpty()) {
            // The phone query uses the Phone content URI with the MIME-type filter. The type
            // column is converted through the switch below.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_PHONE);
                contactRows.add(row);
                for (int c = 0; c < phoneKinds.size(); ++c) {
                    try {
                        if (FIELD_PHONE_TYPE == phoneKinds.get(c)) {
                            switch (cursor.getInt(c)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_ASSISTANT));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_CALLBACK));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_CAR));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_COMPANY_MAIN));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_FAX_HOME));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_FAX_WORK));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_HOME));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_ISDN));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MAIN));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MMS));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MOBILE));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_OTHER));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_OTHER_FAX));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_PAGER));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_RADIO));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_TELEX));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_TTY_TDD));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_WORK));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_WORK_MOBILE));
                                    break;
                                // The work pager type is sent as PHONE_PAGER, the same code as the
                                // plain pager type, so the API receives one code for both.
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                    row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_PAGER));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    // The label index equals the number of requested phone kinds,
                                    // because LABEL was appended right after them.
                                    String label = cursor.getString(phoneKinds.size());
                                    row.values.add(new ColumnValue(phoneKinds.get(c), label));
                                    break;
                            }
                        } else {
                            String value = cursor.getString(c);
                            if (value != null)
                                row.values.add(new ColumnValue(phoneKinds.get(c), value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !noteColumns.isEmpty()) {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, noteColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_NOTE);
                contactRows.add(row);
                for (int c = 0; c < noteKinds.size(); ++c) {
                    try {
                        String value = cursor.getString(c);
                        // Unlike the other categories, empty notes are dropped along with nulls.
                        if (value != null && !value.isEmpty())
                            row.values.add(new ColumnValue(noteKinds.get(c), value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !organizationColumns.isEmpty()) {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, organizationColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_ORGANIZATION);
                contactRows.add(row);
                for (int c = 0; c < organizationKinds.size(); ++c) {
                    try {
                        // Organization columns are all text, so each non-null value is copied
                        // unchanged.
                        String value = cursor.getString(c);
                        if (value != null)
                            row.values.add(new ColumnValue(organizationKinds.get(c), value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        if (!contactMap.isEmpty() && !websiteColumns.isEmpty()) {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, websiteColumnNamesArray,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                    null);
            int cidIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cidIndex);
                ContactRowList contactRows = contactMap.get(id);
                if (contactRows == null) continue;
                ContactRow row = new ContactRow(ROW_WEBSITE);
                contactRows.add(row);
                for (int c = 0; c < websiteKinds.size(); ++c) {
                    try {
                        // Website types are converted to WEBSITE_* codes. TYPE_CUSTOM yields the
                        // label, and unlisted codes add nothing.
                        if (FIELD_WEBSITE_TYPE == websiteKinds.get(c)) {
                            switch (cursor.getInt(c)) {
                                case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_BLOG));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_FTP));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_HOME));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_HOMEPAGE));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_OTHER));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_PROFILE));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                                    row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_WORK));
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
                                    // The label index equals the number of requested website
                                    // kinds, because LABEL was appended right after them.
                                    String label = cursor.getString(websiteKinds.size());
                                    row.values.add(new ColumnValue(websiteKinds.get(c), label));
                                    break;
                            }
                        } else {
                            String value = cursor.getString(c);
                            if (value != null)
                                row.values.add(new ColumnValue(websiteKinds.get(c), value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        // The output phase: the API must receive addContact first, then beginContactEntry, then
        // that entry's field setters, in that order for each contact.
        MobileTogetherCoreAPI api = activity.GetApi();
        for (Map.Entry<Integer, ContactRowList> row : contactMap.entrySet()) {
            // The contact id is sent as its decimal string.
            api.addContact(row.getKey().toString());
            for (ContactRow cell : row.getValue()) {
                // Each collected row opens one entry of its ROW_* kind, even if it ended up with
                // no values.
                api.beginContactEntry(cell.kind);
                for (ColumnValue cv : cell.values) {
                    // Strings go out as string fields and Integers as label fields. Any other
                    // value, such as a null custom label, matches neither test and is skipped.
                    if (cv.value instanceof String)
                        api.setContactChapterStringField(cv.column, (String) cv.value);
                    else if (cv.value instanceof Integer)
                        api.setContactChapterLabelField(cv.column, (Integer) cv.value);
                }
            }
            if (withPhoto) {
                // The photo is looked up by contact URI, with the high-resolution version
                // preferred. The stream is null when the contact has no photo.
                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                        cr,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, row.getKey()),
                        true
                );
                if (stream != null) {
                    // The activity supplies a reusable buffer. Each chunk is copied into
                    // byteStream before the next read overwrites it.
                    byte[] buffer = activity.getByteReadBuffer();
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    try {
                        while (true) {
                            // Reads until end of stream (-1). Each chunk's length n may be shorter
                            // than the buffer.
                            int n = stream.read(buffer);
                            if (n == -1) break;
                            byteStream.write(buffer, 0, n);
                        }
                        stream.close();
                        byte[] data = byteStream.toByteArray();
                        if (data != null) {
                            // The photo becomes its own ROW_PHOTO entry, sent after all other
                            // entries of the same contact.
                            api.beginContactEntry(ROW_PHOTO);
                            api.setContactChapterByteArrayField(FIELD_PHOTO, data);
                        }
                    } catch (Exception e) {
                        // A read failure loses only this contact's photo; the loop continues with
                        // the next contact.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Signals the end after every contact has been sent. It runs even when contactMap is
        // empty.
        api.setContactsComplete();
    }
}
