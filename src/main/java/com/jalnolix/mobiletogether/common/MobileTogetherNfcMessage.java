/*
 * Holds NFC data as a parcelable tree: top-level fields, plus records that each carry fields and
 * nested records, the nested ones being smart-poster children. readTag fills the tree from a
 * scanned tag through parseRecord. process then pushes it into the core API, message fields first,
 * then records depth-first, and finishes with setNfcMessageComplete. buildRecord goes the other
 * way, reading one record's description from the API and building an NdefRecord from it.
 * getTypeCode and getTypeBytes translate between the well-known NDEF type byte arrays and the
 * TYPE_ codes.
 */
package com.jalnolix.mobiletogether.common;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

class MobileTogetherNfcMessage implements Parcelable {
    /**
     * fields holds per-tag values filled by readTag. records holds one entry per record in the
     * tag's cached NDEF message.
     */
    ArrayList<Field> fields = new ArrayList<>();
    ArrayList<Record> records = new ArrayList<>();

    /**
     * KEY_ and FIELD_ constants share the numbers 0 to 4, e.g. KEY_ID_BYTES and FIELD_ID are both
     * 0. A Field key therefore means the same slot whichever name is used.
     */
    static final int      KEY_ID_BYTES    = 0;
    static final int      KEY_TNF_SHORT   = 1;
    static final int      KEY_TYPE_BYTES  = 2;
    static final int      KEY_TYPE_EXT    = 3;    // 'external', type specifies the subtype. The domain type is supplied in KEY_EXT_DOMAIN
    static final int      KEY_TEXT_BYTES  = 4;
    static final int      FIELD_ID        = 0;
    static final int      FIELD_TNF       = 1;
    static final int      FIELD_TYPE_CODE = 2;    // 'well-known' type, type is specified by int
    static final int      FIELD_EXT_TYPE  = 3;
    static final int      FIELD_TEXT      = 4;
    static final int      FIELD_LANGUAGE  = 5;
    static final int      FIELD_URI       = 6;
    static final int      FIELD_PAYLOAD   = 7;
    static final int      KEY_MIME   = 8;
    static final int      KEY_EXT_DOMAIN   = 9;
    // package name for application records
    static final int      KEY_APP_PACKAGE   = 10;

    /**
     * Values 0 to 6 equal the NDEF TNF values that NdefRecord uses, so the tnf that parseRecord
     * stores and the tnf that buildRecord compares share one numbering. buildRecord also treats 7
     * as an application record.
     */
    static final int TNF_EMPTY       = 0;
    static final int TNF_WELL_KNOWN  = 1;
    static final int TNF_MIME        = 2;
    static final int TNF_URI         = 3;
    static final int TNF_EXTERNAL    = 4;
    static final int TNF_UNKNOWN     = 5;
    static final int TNF_UNCHANGED   = 6;
    /**
     * Each TYPE_ code stands for one well-known record type. TYPE_RESERVED and unknown codes map
     * to no type bytes.
     */
    static final int TYPE_ALTERNATIVE_CARRIER = 0;
    static final int TYPE_HANDOVER_CARRIER = 1;
    static final int TYPE_HANDOVER_REQUEST = 2;
    static final int TYPE_HANDOVER_SELECT = 3;
    static final int TYPE_SMART_POSTER = 4;
    static final int TYPE_TEXT = 5;
    static final int TYPE_URI = 6;
    static final int TYPE_RESERVED = 7;

    /**
     * Fields are written before child records, and createFromParcel reads them back in that same
     * order. The two sides must stay in step.
     */
    static class Record implements Parcelable {
        ArrayList<Field> fields = new ArrayList<>();
        ArrayList<Record> records = new ArrayList<>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(fields);
            dest.writeTypedList(records);
        }

        public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
            @Override
            public Record createFromParcel(Parcel in) {
                Record msg = new Record();
                in.readTypedList(msg.fields, Field.CREATOR);
                in.readTypedList(msg.records, Record.CREATOR);
                return msg;
            }

            @Override
            public Record[] newArray(int size) {
                return new Record[size];
            }
        };
    }

    /**
     * Message fields go first, then each top-level record with its position as msgIndex and -1 as
     * recIndex. The result is whatever setNfcMessageComplete returns.
     */
    long[] process(MobileTogetherCoreAPI api) {
        for (Field field : fields) {
            if (field.text != null)
                api.setNfcMessageStringField(field.key, field.text);
            if (field.bytes != null)
                api.setNfcMessageByteArrayField(field.key, field.bytes);
        }

        for (int i = 0; i < records.size(); i++)
            writeRecord(api, records.get(i), i, -1);
        return api.setNfcMessageComplete();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fields);
        dest.writeTypedList(records);
    }

    public static final Parcelable.Creator<MobileTogetherNfcMessage> CREATOR = new Creator<MobileTogetherNfcMessage>() {
        @Override
        public MobileTogetherNfcMessage createFromParcel(Parcel in) {
            MobileTogetherNfcMessage msg = new MobileTogetherNfcMessage();
            in.readTypedList(msg.fields, Field.CREATOR);
            in.readTypedList(msg.records, Record.CREATOR);
            return msg;
        }

        @Override
        public MobileTogetherNfcMessage[] newArray(int size) {
            return new MobileTogetherNfcMessage[size];
        }
    };

    /**
     * The top-level msgIndex passes unchanged into the recursion, and each child gets its position
     * under its parent as recIndex. A field with both text and bytes set would be sent twice, but
     * the Field constructors set only one.
     */
    void writeRecord(MobileTogetherCoreAPI api, Record record, int msgIndex, int recIndex) {
        for (Field f : record.fields) {
            if (f.text != null)
                api.setNfcRecordStringField(msgIndex, recIndex, f.key, f.text);
            if (f.bytes != null)
                api.setNfcRecordByteArrayField(msgIndex, recIndex, f.key, f.bytes);
        }

        for (int i = 0; i < record.records.size(); i++)
            writeRecord(api, record.records.get(i), msgIndex, i);
    }

    /**
     * Types are compared by content. A null or unlisted type returns -1, which parseRecord then
     * leaves out.
     */
    static int getTypeCode(byte[] type) {
        if (type == null)
            return -1;
        if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER))
            return TYPE_ALTERNATIVE_CARRIER;
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER))
            return TYPE_HANDOVER_CARRIER;
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST))
            return TYPE_HANDOVER_REQUEST;
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT))
            return TYPE_HANDOVER_SELECT;
        if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))
            return TYPE_SMART_POSTER;
        if (Arrays.equals(type, NdefRecord.RTD_TEXT))
            return TYPE_TEXT;
        if (Arrays.equals(type, NdefRecord.RTD_URI))
            return TYPE_URI;
        return -1;
    }

    static byte[] getTypeBytes(int typeCode) {
        switch(typeCode) {
        case TYPE_ALTERNATIVE_CARRIER:
            return NdefRecord.RTD_ALTERNATIVE_CARRIER;
        case TYPE_HANDOVER_CARRIER:
            return NdefRecord.RTD_HANDOVER_CARRIER;
        case TYPE_HANDOVER_REQUEST:
            return NdefRecord.RTD_HANDOVER_REQUEST;
        case TYPE_HANDOVER_SELECT:
            return NdefRecord.RTD_HANDOVER_SELECT;
        case TYPE_SMART_POSTER:
            return NdefRecord.RTD_SMART_POSTER;
        case TYPE_TEXT:
            return NdefRecord.RTD_TEXT;
        case TYPE_URI:
            return NdefRecord.RTD_URI;
        case TYPE_RESERVED:
        default:
            return null;
        }
    }

    /**
     * recIndex -1 addresses the top-level record msgIndex, and any other value addresses a child.
     * Branches are tried in order and the first match wins. The result is null when nothing
     * matches, for example a well-known type other than URI, text or smart poster, or a smart
     * poster given as a child or with no children.
     */
    static NdefRecord buildRecord(MobileTogetherCoreAPI api, int msgIndex, int recIndex) {
        NdefRecord rec = null;
        int tnf = api.getNfcMessageTypeNameFormat(msgIndex, recIndex);
        int typeCode = api.getNfcMessageRecordTypeDefinition(msgIndex, recIndex);
        boolean hasTextField = false;
        // A text field under key -1 takes priority over every tnf case: the record is built raw
        // from tnf, the type bytes for typeCode, and the ID and payload fields. The type is null
        // when the code has no bytes.
        String textField = api.getNfcRecordFieldText(msgIndex, recIndex, -1);
        hasTextField = (textField != null);
        if (hasTextField) {
            byte[] type = getTypeBytes(typeCode);
            byte[] id = api.getNfcRecordFieldBytes(msgIndex, recIndex, FIELD_ID);
            byte[] payload = api.getNfcRecordFieldBytes(msgIndex, recIndex, FIELD_PAYLOAD);
            int tnfShort = tnf;
            rec = new NdefRecord((short)tnfShort, type, id, payload);
        }
        else if (tnf == TNF_URI) {
            // For an absolute-URI record, the URI goes into the type field as ASCII bytes, and the
            // ID and payload are empty.
            byte[] uri = api.getNfcRecordFieldText(msgIndex, recIndex, FIELD_URI).getBytes(Charset.forName("US-ASCII"));
            rec = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, uri, new byte[0], new byte[0]);
        }
        else if (tnf == TNF_EMPTY) {
            rec = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        }
        else if (tnf == TNF_EXTERNAL) {
            String domainType = api.getNfcRecordFieldText(msgIndex, recIndex, KEY_EXT_DOMAIN);
            String subType = api.getNfcRecordFieldText(msgIndex, recIndex, KEY_TYPE_EXT);
            byte[] payload = api.getNfcRecordFieldBytes(msgIndex, recIndex, FIELD_PAYLOAD);
            rec = NdefRecord.createExternal(domainType, subType, payload);
        }
        else if (tnf == 7) {
            // application record; defaults to the app's package
            String appPkgName = api.getNfcRecordFieldText(msgIndex, recIndex, KEY_APP_PACKAGE);
            if (appPkgName == null || appPkgName.length() == 0) {
                // The fallback takes the app class name up to its last dot, e.g. "a.b.App" becomes
                // "a.b". A name without a dot is used whole.
                appPkgName = MobileTogetherAppBase.GetInstance().getClassName();
                int posToTrim = appPkgName.lastIndexOf('.');
                if (posToTrim != -1)
                    appPkgName = appPkgName.substring(0, posToTrim);
            }
            rec = NdefRecord.createApplicationRecord(appPkgName);
        }
        else if (tnf == TNF_MIME) {
            String mime = api.getNfcRecordFieldText(msgIndex, recIndex, KEY_MIME);
            byte[] payload = api.getNfcRecordFieldBytes(msgIndex, recIndex, FIELD_PAYLOAD);
            rec = NdefRecord.createMime(mime, payload);
        }
        else if (tnf == TNF_WELL_KNOWN && typeCode == TYPE_URI) {
            String uri = api.getNfcRecordFieldText(msgIndex, recIndex, FIELD_URI);
            rec = NdefRecord.createUri(uri);
        }
        else if (tnf == TNF_WELL_KNOWN && typeCode == TYPE_TEXT) {
            String locale = api.getNfcRecordFieldText(msgIndex, recIndex, FIELD_LANGUAGE);
            String text = api.getNfcRecordFieldText(msgIndex, recIndex, FIELD_TEXT);
            rec = NdefRecord.createTextRecord(locale, text);
        }
        else if (tnf == TNF_WELL_KNOWN && typeCode == TYPE_SMART_POSTER) {
            // Children are built with recIndex 0..n-1 and wrapped in an NdefMessage, whose bytes
            // become the smart poster's payload. A single null child makes the whole record null.
            if (recIndex == -1) {
                int nrRecords = api.getNfcMessageSmartPosterRecordCount(msgIndex);
                if (nrRecords > 0) {
                    NdefRecord[] spRecords = new NdefRecord[nrRecords];
                    for (int i = 0; i < nrRecords; ++i) {
                        spRecords[i] = buildRecord(api, msgIndex, i);
                        if (spRecords[i] == null)
                            return null;
                    }
                    NdefMessage spMsg = new NdefMessage(spRecords);
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, spMsg.toByteArray());
                }
            }
        }
        return rec;
    }

    /**
     * The tnf is always stored as a decimal string. Other fields are added only when non-empty,
     * and a type code only for the well-known types getTypeCode recognises.
     */
    Record parseRecord(NdefRecord nr) {
        Record rec = new Record();
        Uri uri = nr.toUri();
        byte[] type = nr.getType();
        byte[] id = nr.getId();
        byte[] payload = nr.getPayload();
        String mime = nr.toMimeType();
        short tnf = nr.getTnf();
        rec.fields.add(new Field(FIELD_TNF, String.valueOf(tnf)));
        if (id != null && id.length > 0)
            rec.fields.add(new Field(FIELD_ID, id));
        if (payload != null && payload.length > 0)
            rec.fields.add(new Field(FIELD_PAYLOAD, payload));
        if (uri != null && uri.toString().length() > 0)
            rec.fields.add(new Field(FIELD_URI, uri.toString()));
        if (mime != null && mime.length() > 0)
            rec.fields.add(new Field(KEY_MIME, mime));
        int typeCode = getTypeCode(nr.getType());
        if (typeCode != -1)
            rec.fields.add(new Field(FIELD_TYPE_CODE, String.valueOf(typeCode)));

        // external type is "domain:subtype"
        if (nr.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
            // The type is split at the first ':'. For example, "example.com:mytype" gives domain
            // "example.com" and subtype "mytype". With no colon, neither field is added, and an
            // empty side is skipped.
            for(int i = 0; i < type.length; ++i) {
                if (type[i] != ':')
                    continue;
                try {
                    String extDomain = new String(type, 0, i, "UTF-8");
                    String extType = new String(type, i+1, type.length - i - 1, "UTF-8");
                    if (extDomain.length() > 0)
                        rec.fields.add(new Field(KEY_EXT_DOMAIN, extDomain));
                    if (extType.length() > 0)
                        rec.fields.add(new Field(KEY_TYPE_EXT, extType));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        if (nr.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(nr.getType(), NdefRecord.RTD_SMART_POSTER)) {
            try {
                // The payload is parsed as a nested NDEF message, and each of its records is
                // parsed recursively into rec.records. A malformed payload adds no children but
                // keeps the fields already collected.
                NdefMessage payloadMsg = new NdefMessage(payload);
                NdefRecord[] records = payloadMsg.getRecords();
                if (records != null && records.length > 0) {
                    for (int i = 0; i < records.length; ++i) {
                        rec.records.add(parseRecord(records[i]));
                    }
                }
            } catch (FormatException e) { }
        }

        if(nr.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(nr.getType(), NdefRecord.RTD_TEXT)
                && payload != null && payload.length > 0) {
            /*
             * payload[0] is the status byte:
             * bit 7 selects the text encoding (0: UTF-8, 1: UTF-16),
             * bits 5 to 0 are the length of the language code.
             */
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            // Take the payload bytes 0x02 'e' 'n' 'H' 'i': the encoding is UTF-8, the language
            // length is 2, the language is "en" and the text is "Hi". When the stated length runs
            // past the payload, neither language nor text is added.
            int languageCodeLength = payload[0] & 0077;
            if (languageCodeLength + 1 <= payload.length) try {
                String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                if (languageCode.length() > 0)
                    rec.fields.add(new Field(FIELD_LANGUAGE, languageCode));
                String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                rec.fields.add(new Field(FIELD_TEXT, text));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return rec;
    }

    /**
     * A null tag returns false and adds nothing. Otherwise the tag id is always added and the
     * result is true, even for a tag that is not NDEF. For an NDEF tag, four properties are stored
     * under reused keys: FIELD_TNF is "1" when it can be made read-only, FIELD_TYPE_CODE is "1"
     * when writable, FIELD_EXT_TYPE holds the max size in decimal and FIELD_TEXT holds the Ndef
     * type string. Records come from the cached message read at discovery, so no tag I/O happens
     * here.
     */
    boolean readTag(Tag tag) {
        Ndef ndef = null;
        if (tag != null)
            ndef = Ndef.get(tag);
        NdefMessage msg = null;
        if (ndef != null)
            msg = ndef.getCachedNdefMessage();
        if (tag != null) {
            byte[] id = tag.getId();
            fields.add(new Field(FIELD_ID, id));
            if (ndef != null) {
                boolean readOnly = ndef.canMakeReadOnly();
                boolean canWrite = ndef.isWritable();
                int maxSize = ndef.getMaxSize();
                String type = ndef.getType();
                fields.add(new Field(FIELD_TNF, (readOnly == false ? "0" : "1")));
                fields.add(new Field(FIELD_TYPE_CODE, (canWrite == false ? "0" : "1")));
                fields.add(new Field(FIELD_EXT_TYPE, String.valueOf(maxSize)));
                fields.add(new Field(FIELD_TEXT, type));
            }
            if (msg != null) {
                NdefRecord[] records = msg.getRecords();
                if (records != null && records.length > 0) {
                    for (int i = 0; i < records.length; ++i) {
                        this.records.add(parseRecord(records[i]));
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * A Field pairs a key with either text or bytes; the unused one stays null. The parcel order
     * is key, text, bytes, and the Creator reads them back in that order through the private
     * constructor.
     */
    static class Field implements Parcelable {
        int key;
        String text = null;
        byte[] bytes = null;

        private Field() { }

        Field(int key, String text) {
            this.key = key;
            this.text = text;
        }

        Field(int key, byte[] bytes) {
            this.key = key;
            this.bytes = bytes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(key);
            dest.writeString(text);
            dest.writeByteArray(bytes);
        }

        public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                Field ret = new Field();
                ret.key = in.readInt();
                ret.text = in.readString();
                ret.bytes = in.createByteArray();
                return ret;
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };
    }
}
