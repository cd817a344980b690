/*
 * Reads the Android calendar provider, either calendars or event instances with their attendees
 * and reminders, or opens the system screen for inserting an event, and reports the outcome
 * through the core API. ReadParams decodes a request header and the requested field ids into
 * parallel column and field-id lists, and the Parcelable methods carry that setup across a Parcel.
 * execute then picks a path by mode. Each loader fills a fresh CalendarData, and sendResults
 * streams it to the API and sets the completion flag. mode must be set by ReadParams or
 * createFromParcel before execute runs.
 */
package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

class MobileTogetherCalendar implements Parcelable {

    /**
     * Field ids as they come back from getCalendarIntField, matched in ReadParams. Ids 19 to 30
     * select Instances columns, 32 to 36 select Attendees columns, and 38 to 39 select Reminders
     * columns.
     */
    private static final int FIELD_BEGIN	 	= 19;
    private static final int FIELD_END 			= 20;
    private static final int FIELD_ALL_DAY		= 21;
    private static final int FIELD_AVAILABILITY = 22;
    private static final int FIELD_DURATION 	= 23;
    private static final int FIELD_RDATE 		= 24;
    private static final int FIELD_RRULE 		= 25;
    private static final int FIELD_DESCRIPTION 	= 26;
    private static final int FIELD_HAS_ALARM 	= 27;
    private static final int FIELD_DTSTART 		= 29;
    private static final int FIELD_DTEND 		= 30;
    private static final int FIELD_ATTENDEE_NAME 			= 32;
    private static final int FIELD_ATTENDEE_EMAIL 			= 33;
    private static final int FIELD_ATTENDEE_RELATIONSHIP 	= 34;
    private static final int FIELD_ATTENDEE_TYPE 			= 35;
    private static final int FIELD_ATTENDEE_STATUS 			= 36;
    private static final int FIELD_MINUTES 	= 38;
    private static final int FIELD_METHOD 	= 39;

    /**
     * Calendar-table field ids. ReadParams accepts ids of 12 or less only in read-calendar mode,
     * and rejects them in every other mode.
     */
    private static final int CALENDAR_ID 			= 2;
    private static final int CALENDAR_DISPLAY_NAME 	= 3;
    private static final int ACCOUNT_NAME 			= 4;
    private static final int OWNER_ACCOUNT 			= 5;
    private static final int ALLOWED_ATTENDEE_TYPES	= 6;
    private static final int CALENDAR_COLOR 		= 7;
    private static final int CALENDAR_LOCATION 		= 8;
    private static final int CALENDAR_TIMEZONE 		= 9;
    private static final int IS_PRIMARY 			= 10;
    private static final int VISIBLE 				= 11;
    private static final int SYNC_EVENTS 			= 12;

    /**
     * Event-instance field ids. In events mode they share calendarColumns with the date fields
     * above, so all of them end up in one Instances projection.
     */
    private static final int EVENT_ROW_ID 		= 14;
    private static final int EVENT_ID 		= 15;
    private static final int EVENT_CALENDAR_ID = 16;
    private static final int TITLE 			= 17;
    private static final int EVENT_LOCATION = 18;


    /**
     * One reported value: the requested field id and its text. sendResults passes both, unchanged,
     * to addCalendarStringField.
     */
    private static class ColumnValue {
        ColumnValue(Integer columnId, String value) {
            this.columnId = columnId;
            this.value = value;
        }
        Integer columnId;
        String value;
    }

    /**
     * One calendar row, keyed by its _ID text. Its fields appear in the order requested, and null
     * columns are left out.
     */
    private static class Calendar2 {
        Calendar2(String calendarId) {
            this.calendarId = calendarId;
        }
        String calendarId;
        ArrayList<ColumnValue> fields = new ArrayList<>();
    }

    /**
     * One attendee row. Fields whose value is null or empty are not stored.
     */
    private static class Attendee {
        ArrayList<ColumnValue> fields = new ArrayList<>();
    }

    /**
     * One reminder row. Like attendees, it keeps only non-empty values.
     */
    private static class Reminder {
        ArrayList<ColumnValue> fields = new ArrayList<>();
    }

    /**
     * One event instance. rowId is the Instances _ID and is what addEvent receives. eventId is
     * shared by every instance of a recurring event, so attendee and reminder lists are fetched
     * once per eventId and shared between instances.
     */
    private static class Event {
        Event(String rowId, String eventId) {
            this.rowId = rowId;
            this.eventId = eventId;
        }
        String rowId;
        String eventId;
        ArrayList<ColumnValue> fields = new ArrayList<>();
        ArrayList<Attendee> attendees = new ArrayList<>();
        ArrayList<Reminder> reminders = new ArrayList<>();
    }

    /**
     * Built fresh on each execute. Read-calendar mode fills only calendars and events mode fills
     * only events.
     */
    private static class CalendarData {
        ArrayList<Calendar2> calendars = new ArrayList<>();
        ArrayList<Event>	 events 	= new ArrayList<>();
    }

    /**
     * Selected in ReadParams from type id 1, 2 or 3, in that order.
     */
    private enum CalendarMode {
        k_nReadCalendar,
        k_nReadEvents,
        k_nWriteEvent
    }

    /**
     * Stays null when the type id is none of 1, 2 or 3. The switch in execute then throws
     * NullPointerException.
     */
    CalendarMode mode;
    /**
     * When true, calendar queries keep only visible calendars at the listed access levels. In
     * events mode it also replaces the caller's calendar ids with those calendars.
     */
    boolean filterAccess = false;

    /**
     * Parallel lists: entry i of calendarColumns is the projection column whose value is reported
     * under calendarFieldIds entry i. The loaders rely on this by reading cursor index f for field
     * f. Extra columns appended later sit past the last field id, so they are only read by name.
     */
    ArrayList<String> calendarColumns = new ArrayList<>();
    ArrayList<Integer> calendarFieldIds = new ArrayList<>();

    /**
     * Same pairing for the Attendees projection, read by position in loadAttendees.
     */
    ArrayList<String> attendeeColumns = new ArrayList<>();
    ArrayList<Integer> attendeeFieldIds = new ArrayList<>();

    /**
     * Same pairing for the Reminders projection, read by position in loadReminders.
     */
    ArrayList<String> reminderColumns = new ArrayList<>();
    ArrayList<Integer> reminderFieldIds = new ArrayList<>();

    /**
     * dateTimeFormat keeps the default time zone. It parses every incoming date-time and formats
     * timed instance values. dateFormat formats only all-day values.
     */
    final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    final SimpleDateFormat dateFormat 	  = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * dateFormat is switched to UTC here, so an all-day value formatted in loadEventInstances
     * shows the UTC calendar date and is not shifted by the device offset.
     */
    MobileTogetherCalendar() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every path ends in sendResults, including failures, so the completion flag is always set
     * once execute returns normally.
     */
    void execute(MobileTogetherActivityBase activity) {
        switch (mode) {
            case k_nReadCalendar:
                loadCalendars(activity);
                break;
            case k_nReadEvents:
                loadEvents(activity);
                break;
            case k_nWriteEvent:
                launchInsertEvent(activity);
                break;
        }
    }

    /**
     * Builds an ACTION_INSERT intent on the Events URI and starts it. The event is only created if
     * the user saves it in the calendar app. Inputs are string fields 1 to 6, read by index.
     * Completion is reported right away with null data, so this path returns no rows to the
     * caller.
     */
    private void launchInsertEvent(MobileTogetherActivityBase activity) {

        MobileTogetherCoreAPI api = activity.GetApi();

        try {
            String title = api.getCalendarStringField(1);
            String beginDateTime = api.getCalendarStringField(2);
            String endDateTime = api.getCalendarStringField(3);
            // Only the exact text "1" means all-day. A null value or any other text gives false.
            boolean allDay = "1".equals(api.getCalendarStringField(4));
            String description = api.getCalendarStringField(5);
            String location = api.getCalendarStringField(6);

            // Begin and end use the pattern yyyy-MM-dd'T'HH:mm:ss in the device zone. A parse
            // failure throws, jumps to the catch, and no intent is started.
            Calendar beginTime = null;
            if (beginDateTime != null) {
                beginTime = Calendar.getInstance();
                beginTime.setTime(dateTimeFormat.parse(beginDateTime));
            }
            Calendar endTime = null;
            if (endDateTime != null) {
                endTime = Calendar.getInstance();
                endTime.setTime(dateTimeFormat.parse(endDateTime));
            }

            Intent insertEvent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);

            // The title is added even when empty, while description and location below are skipped
            // when empty.
            if (title != null) {
                insertEvent.putExtra(CalendarContract.Events.TITLE, title);
            }
            if (beginTime != null) {
                insertEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
            }
            if (endTime != null) {
                insertEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
            }
            if (allDay) {
                insertEvent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }
            if (description != null && !description.isEmpty()) {
                insertEvent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            }
            if (location != null && !location.isEmpty()) {
                insertEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }

            activity.startActivity(insertEvent);

        } catch (Exception x) {
            x.printStackTrace();
        }
        sendResults(api, null);
    }

    /**
     * True for both read modes, and also while mode is still null.
     */
    boolean isReadMode() {
        return mode != CalendarMode.k_nWriteEvent;
    }

    boolean IsReadable() {
        return mode != CalendarMode.k_nWriteEvent;
    }

    /**
     * Consumes three longs starting at valOffset: type id, field count, and filter flag (only
     * exactly 1 enables it). It returns the offset after them, so valOffset 5 returns 8. The field
     * ids themselves come from getCalendarIntField(0 to count-1), not from values. Lists are
     * appended to, so a second call adds to the first call's columns.
     */
    int ReadParams(MobileTogetherWorkingActivity activity, long[] values, int valOffset) {
        long typeId = values[valOffset++];
        long fieldCount = values[valOffset++];
        filterAccess = values[valOffset++] == 1;

        if (typeId == 1) {
            mode = MobileTogetherCalendar.CalendarMode.k_nReadCalendar;
        }
        else if (typeId == 2) {
            mode = MobileTogetherCalendar.CalendarMode.k_nReadEvents;
        }
        else if (typeId == 3) {
            mode = MobileTogetherCalendar.CalendarMode.k_nWriteEvent;
        }
        for (int f = 0; f < fieldCount; f++) {
            int fieldId = activity.GetApi().getCalendarIntField(f);

            // Example: id 17 in read-calendar mode, or id 3 in events mode, is logged and skipped.
            // Ids that pass this check but match no case (such as 1, 13 or 28) fall through the
            // switch without being logged.
            if ((mode != CalendarMode.k_nReadCalendar && fieldId <= 12) || (mode == CalendarMode.k_nReadCalendar && fieldId > 12)) {
                Log.e("MobileTogetherCalendar", "Ignore invalid calendar field " + String.valueOf(fieldId));
                continue;
            }

            // Each accepted id appends its column and its id to the same pair of lists in one
            // step. The order in which ids arrive therefore fixes the projection order and the
            // cursor index each field is read from.
            switch (fieldId) {
                case CALENDAR_ID:
                    calendarColumns.add(CalendarContract.Calendars._ID);
                    calendarFieldIds.add(fieldId);
                    break;
                case ACCOUNT_NAME:
                    calendarColumns.add(CalendarContract.Calendars.ACCOUNT_NAME);
                    calendarFieldIds.add(fieldId);
                    break;
                case OWNER_ACCOUNT:
                    calendarColumns.add(CalendarContract.Calendars.OWNER_ACCOUNT);
                    calendarFieldIds.add(fieldId);
                    break;
                case ALLOWED_ATTENDEE_TYPES:
                    calendarColumns.add(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES);
                    calendarFieldIds.add(fieldId);
                    break;
                case CALENDAR_DISPLAY_NAME:
                    calendarColumns.add(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    calendarFieldIds.add(fieldId);
                    break;
                case CALENDAR_COLOR:
                    calendarColumns.add(CalendarContract.Calendars.CALENDAR_COLOR);
                    calendarFieldIds.add(fieldId);
                    break;
                case CALENDAR_LOCATION:
                    calendarColumns.add(CalendarContract.Calendars.CALENDAR_LOCATION);
                    calendarFieldIds.add(fieldId);
                    break;
                case CALENDAR_TIMEZONE:
                    calendarColumns.add(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
                    calendarFieldIds.add(fieldId);
                    break;
                case IS_PRIMARY:
                    calendarColumns.add(CalendarContract.Calendars.IS_PRIMARY);
                    calendarFieldIds.add(fieldId);
                    break;
                case VISIBLE:
                    calendarColumns.add(CalendarContract.Calendars.VISIBLE);
                    calendarFieldIds.add(fieldId);
                    break;
                case SYNC_EVENTS:
                    calendarColumns.add(CalendarContract.Calendars.SYNC_EVENTS);
                    calendarFieldIds.add(fieldId);
                    break;

                // Event ids go into the same calendar lists as calendar ids. Mode alone decides
                // whether the projection is run against Calendars or Instances.
                case EVENT_ROW_ID:
                    calendarColumns.add(CalendarContract.Instances._ID);
                    calendarFieldIds.add(fieldId);
                    break;
                case EVENT_ID:
                    calendarColumns.add(CalendarContract.Instances.EVENT_ID);
                    calendarFieldIds.add(fieldId);
                    break;
                case EVENT_CALENDAR_ID:
                    calendarColumns.add(CalendarContract.Instances.CALENDAR_ID);
                    calendarFieldIds.add(fieldId);
                    break;
                case TITLE:
                    calendarColumns.add(CalendarContract.Instances.TITLE);
                    calendarFieldIds.add(fieldId);
                    break;
                case EVENT_LOCATION:
                    calendarColumns.add(CalendarContract.Instances.EVENT_LOCATION);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_BEGIN:
                    calendarColumns.add(CalendarContract.Instances.BEGIN);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_END:
                    calendarColumns.add(CalendarContract.Instances.END);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_ALL_DAY:
                    calendarColumns.add(CalendarContract.Instances.ALL_DAY);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_AVAILABILITY:
                    calendarColumns.add(CalendarContract.Instances.AVAILABILITY);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_DURATION:
                    calendarColumns.add(CalendarContract.Instances.DURATION);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_RDATE:
                    calendarColumns.add(CalendarContract.Instances.RDATE);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_RRULE:
                    calendarColumns.add(CalendarContract.Instances.RRULE);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_DESCRIPTION:
                    calendarColumns.add(CalendarContract.Instances.DESCRIPTION);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_HAS_ALARM:
                    calendarColumns.add(CalendarContract.Instances.HAS_ALARM);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_DTSTART:
                    calendarColumns.add(CalendarContract.Instances.DTSTART);
                    calendarFieldIds.add(fieldId);
                    break;
                case FIELD_DTEND:
                    calendarColumns.add(CalendarContract.Instances.DTEND);
                    calendarFieldIds.add(fieldId);
                    break;

                // Attendee fields get their own projection, queried once per distinct event in
                // loadAttendees.
                case FIELD_ATTENDEE_EMAIL:
                    attendeeColumns.add(CalendarContract.Attendees.ATTENDEE_EMAIL);
                    attendeeFieldIds.add(fieldId);
                    break;
                case FIELD_ATTENDEE_NAME:
                    attendeeColumns.add(CalendarContract.Attendees.ATTENDEE_NAME);
                    attendeeFieldIds.add(fieldId);
                    break;
                case FIELD_ATTENDEE_RELATIONSHIP:
                    attendeeColumns.add(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
                    attendeeFieldIds.add(fieldId);
                    break;
                case FIELD_ATTENDEE_STATUS:
                    attendeeColumns.add(CalendarContract.Attendees.ATTENDEE_STATUS);
                    attendeeFieldIds.add(fieldId);
                    break;
                case FIELD_ATTENDEE_TYPE:
                    attendeeColumns.add(CalendarContract.Attendees.ATTENDEE_TYPE);
                    attendeeFieldIds.add(fieldId);
                    break;

                // Reminder fields likewise get their own projection, queried per event in
                // loadReminders.
                case FIELD_MINUTES:
                    reminderColumns.add(CalendarContract.Reminders.MINUTES);
                    reminderFieldIds.add(fieldId);
                    break;
                case FIELD_METHOD:
                    reminderColumns.add(CalendarContract.Reminders.METHOD);
                    reminderFieldIds.add(fieldId);
                    break;
            }
        }
        return valOffset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly. The enum and the
        // ArrayLists travel as Serializable.
        dest.writeSerializable(mode);
        dest.writeInt(filterAccess ? 1 : 0);

        dest.writeSerializable(calendarColumns);
        dest.writeSerializable(calendarFieldIds);

        dest.writeSerializable(attendeeColumns);
        dest.writeSerializable(attendeeFieldIds);

        dest.writeSerializable(reminderColumns);
        dest.writeSerializable(reminderFieldIds);
    }

    public static final Parcelable.Creator<MobileTogetherCalendar> CREATOR
            = new Parcelable.Creator<MobileTogetherCalendar>() {
        @Override
        public MobileTogetherCalendar createFromParcel(Parcel source) {
            // Going through the constructor gives the copy a UTC dateFormat as well. Fields are
            // then read in the same order writeToParcel wrote them.
            MobileTogetherCalendar result = new MobileTogetherCalendar();
            result.mode = (CalendarMode)source.readSerializable();
            result.filterAccess = source.readInt() == 1;

            result.calendarColumns = (ArrayList<String>)source.readSerializable();
            result.calendarFieldIds = (ArrayList<Integer>)source.readSerializable();

            result.attendeeColumns = (ArrayList<String>)source.readSerializable();
            result.attendeeFieldIds = (ArrayList<Integer>)source.readSerializable();

            result.reminderColumns = (ArrayList<String>)source.readSerializable();
            result.reminderFieldIds = (ArrayList<Integer>)source.readSerializable();

            return result;
        }

        @Override
        public MobileTogetherCalendar[] newArray(int size) {
            return new MobileTogetherCalendar[size];
        }
    };

    /**
     * Selection on the Calendars table: visible calendars whose access level is owner, root,
     * editor, contributor or respond. Levels such as read-only are therefore excluded. Returning
     * null means no selection, so every calendar row matches.
     */
    private String accessFilterClause() {
        if (filterAccess) {
            return " ( visible = 1 ) AND "
                    + "(  "
                    + "( calendar_access_level = " + CalendarContract.Calendars.CAL_ACCESS_OWNER + " ) OR "
                    + " ( calendar_access_level = " + CalendarContract.Calendars.CAL_ACCESS_ROOT + " ) OR "
                    + " ( calendar_access_level = " + CalendarContract.Calendars.CAL_ACCESS_EDITOR + " ) OR "
                    + " ( calendar_access_level = " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR + " ) OR "
                    + " ( calendar_access_level = " + CalendarContract.Calendars.CAL_ACCESS_RESPOND + " ) )";
        }
        return null;
    }

    /**
     * Appends _ID, EVENT_ID and ALL_DAY when missing, because loadEventInstances reads them by
     * name. They go after the requested columns, so position f still lines up with
     * calendarFieldIds. If no calendar or event field was requested, nothing is queried and an
     * empty result is sent, even when attendee or reminder fields were requested.
     */
    private void loadEvents(MobileTogetherActivityBase activity) {

        ContentResolver cr = activity.getContentResolver();
        MobileTogetherCoreAPI api = activity.GetApi();

        if (!calendarColumns.isEmpty()) {
            if (!calendarColumns.contains(CalendarContract.Instances._ID)) {
                calendarColumns.add(CalendarContract.Instances._ID);
            }
            if (!calendarColumns.contains(CalendarContract.Instances.EVENT_ID)) {
                calendarColumns.add(CalendarContract.Instances.EVENT_ID);
            }
            if (!calendarColumns.contains(CalendarContract.Instances.ALL_DAY)) {
                calendarColumns.add(CalendarContract.Instances.ALL_DAY);
            }
        }

        String[] calendarColumnArray = new String[calendarColumns.size()];
        String[] attendeeColumnArray = new String[attendeeColumns.size()];
        String[] reminderColumnArray = new String[reminderColumns.size()];

        if (!calendarColumns.isEmpty()) {
            calendarColumns.toArray(calendarColumnArray);
        }
        if (!attendeeColumns.isEmpty()) {
            attendeeColumns.toArray(attendeeColumnArray);
        }
        if (!reminderColumns.isEmpty()) {
            reminderColumns.toArray(reminderColumnArray);
        }

        CalendarData data = new CalendarData();

        try {

            // Instances must load first, because attendees and reminders are attached to
            // data.events. An exception here skips the later steps, and whatever was collected is
            // still sent.
            if (!calendarColumns.isEmpty()) {
                loadEventInstances(api, cr, calendarColumnArray, data);
                loadAttendees(cr, attendeeColumnArray, data);
                loadReminders(cr, reminderColumnArray, data);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

        sendResults(api, data);
    }

    /**
     * Runs one query per distinct eventId and attaches the rows to the first instance that has
     * that id. Example: instances A and B with event 7 and C with event 9 give two queries. B
     * receives the same list object as A, and C gets its own list.
     */
    private void loadReminders(ContentResolver cr, String[] columnArray, CalendarData data) {
        if (reminderColumns.isEmpty()) {
            return;
        }
        HashSet<String> appliedToIds = new HashSet<>();
        for (int i = 0; i < data.events.size(); i++) {
            Event currentEvent = data.events.get(i);
            // The seen set prevents a second query for a later instance of an already handled
            // event. That instance either received the shared list below or keeps its own empty
            // list.
            if (appliedToIds.contains(currentEvent.eventId)) {
                continue;
            }
            appliedToIds.add(currentEvent.eventId);
            String eventId = currentEvent.eventId;

            // The selection compares the Reminders event_id column with the id text placed
            // directly in the clause, with no selection arguments.
            String whereClause = "( " + CalendarContract.Reminders.EVENT_ID + " = " + eventId + " )";
            try {
                Cursor c = cr.query(CalendarContract.Reminders.CONTENT_URI, columnArray,
                        whereClause, null, null);

                while (true) {
                    if (!c.moveToNext()) {
                        break;
                    }

                    Reminder reminder = new Reminder();
                    currentEvent.reminders.add(reminder);

                    for (int f = 0; f < reminderFieldIds.size(); f++) {
                        try {
                            int fieldId = reminderFieldIds.get(f);
                            // The cursor column f is the one built from reminderColumns entry f,
                            // so it matches reminderFieldIds entry f.
                            String string = c.getString(f);
                            if (string != null && !string.isEmpty()) {
                                reminder.fields.add(new ColumnValue(fieldId, string));
                            }

                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
                c.close();

                // Only the list reference is copied, so every instance of the event reports the
                // same reminder objects. Nothing is shared when no reminders were found.
                if (!currentEvent.reminders.isEmpty()) {
                    for (int e = i + 1; e < data.events.size(); e++) {
                        Event nextEvent = data.events.get(e);

                        if (nextEvent.eventId.equals(currentEvent.eventId)) {
                            nextEvent.reminders = currentEvent.reminders;      // share result instances
                        }
                    }
                }

            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Appends _ID when missing, because each Calendar2 is keyed by it. The query uses
     * accessFilterClause, so filterAccess narrows the result. No query runs when no calendar field
     * was requested, and an empty result is sent instead.
     */
    private void loadCalendars(MobileTogetherActivityBase activity) {

        ContentResolver cr = activity.getContentResolver();
        MobileTogetherCoreAPI api = activity.GetApi();   // sendResults(...)

        if (!calendarColumns.isEmpty()) {
            if (!calendarColumns.contains(CalendarContract.Calendars._ID)) {
                calendarColumns.add(CalendarContract.Calendars._ID);
            }
        }

        String[] calendarColumnArray = new String[calendarColumns.size()];

        if (!calendarColumns.isEmpty()) {
            calendarColumns.toArray(calendarColumnArray);
        }

        CalendarData data = new CalendarData();

        if (!calendarColumns.isEmpty()) {
            try {
                Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, calendarColumnArray,
                        accessFilterClause(), null, null);

                // Read by name, because an appended _ID sits past the requested columns.
                int idColumn = c.getColumnIndex(CalendarContract.Calendars._ID);
                while (true) {
                    if (!c.moveToNext()) {
                        break;
                    }
                    String calendarId = c.getString(idColumn);
                    Calendar2 cal = new Calendar2(calendarId);

                    data.calendars.add(cal);

                    for (int f = 0; f < calendarFieldIds.size(); f++) {
                        try {
                            if (calendarFieldIds.get(f) == CALENDAR_COLOR) {
                                // The mask drops the alpha byte and the rest is printed as six
                                // uppercase hex digits. For example, 0xFF3366CC becomes #3366CC.
                                int color = c.getInt(f) & 0x00ffffff;
                                String colorString = String.format("#%06X", color);
                                cal.fields.add(new ColumnValue(calendarFieldIds.get(f), colorString));

                            } else {
                                String string = c.getString(f);
                                // Only null is skipped here. Empty text is kept, unlike the event,
                                // attendee and reminder paths.
                                if (string != null) {
                                    cal.fields.add(new ColumnValue(calendarFieldIds.get(f), string));
                                }
                            }
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
                c.close();

            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        sendResults(api, data);
    }

    /**
     * Returns the _ID of each calendar that passes accessFilterClause, skipping null or empty ids.
     * It returns null when none are found or the query throws. A null result leaves
     * loadEventInstances with no calendar restriction.
     */
    private String[] queryVisibleCalendarIds(ContentResolver cr) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            String[] calendarColumnArray = new String[1];
            calendarColumnArray[0] = CalendarContract.Calendars._ID;

            Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, calendarColumnArray,
                                accessFilterClause(), null, null);

            while (c.moveToNext()) {
                String calendarId = c.getString(0);  // _ID column
                if (calendarId != null && !calendarId.isEmpty()) {
                    ids.add(calendarId);
                }
            }
            c.close();

        } catch (Exception x) {
            x.printStackTrace();
        }
        return ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
    }

    /**
     * Calendar ids come from the visible-calendar query when filtering, and otherwise from
     * string-array field 0. The range comes from string fields 1 and 2, parsed in the device zone.
     * A missing bound stays 0 milliseconds. Rows are returned ordered by BEGIN ascending.
     */
    private void loadEventInstances(MobileTogetherCoreAPI api, ContentResolver cr, String[] columnArray, CalendarData data) {
        try {
            String[] calendarIds;

            if (filterAccess) {
                calendarIds = queryVisibleCalendarIds(cr);
            } else {
                calendarIds = api.getCalendarStringArrayField(0);
            }
            String firstDate = api.getCalendarStringField(1);
            String lastDate = api.getCalendarStringField(2);

            long start = 0;
            long end = 0;

            Calendar instanceCal = Calendar.getInstance();

            Date startDate = null;
            Date endDate = null;

            if (firstDate != null) {
                startDate = dateTimeFormat.parse(firstDate);
            }
            if (lastDate != null) {
                endDate = dateTimeFormat.parse(lastDate);
            }
            if (startDate != null) {
                start = startDate.getTime();
            }
            if (endDate != null) {
                end = endDate.getTime();
            }

            String whereClause = null;

            // Example: three ids give "( calendar_id = ? ) OR ( calendar_id = ? ) OR ( calendar_id
            // = ? )", and calendarIds supplies the three arguments in the same order. With null
            // ids the selection stays null.
            if (calendarIds != null) {
                // one bound parameter per calendar id
                for (int n = 0; n < calendarIds.length; n++) {
                    if (whereClause == null) {
                        whereClause = "";
                    } else {
                        whereClause += " OR ";
                    }
                    whereClause += "( " + CalendarContract.Instances.CALENDAR_ID + " = ? )";
                }
            }

            // Construct the query with the desired date range.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the range as two millisecond path segments, begin then end.
            ContentUris.appendId(builder, start);
            ContentUris.appendId(builder, end);

            // Submit the query
            Cursor c = cr.query(builder.build(), columnArray, whereClause, calendarIds, CalendarContract.Instances.BEGIN + " ASC");

            // These indexes are looked up by name. loadEvents made sure all three columns are in
            // the projection.
            int idColumn = c.getColumnIndex(CalendarContract.Instances._ID);
            int eventIdColumn = c.getColumnIndex(CalendarContract.Instances.EVENT_ID);
            int allDayColumn = c.getColumnIndex(CalendarContract.Instances.ALL_DAY);

            while (true) {
                if (!c.moveToNext()) {
                    break;

                }
                String instanceId = c.getString(idColumn);
                String eventId = c.getString(eventIdColumn);

                boolean allDay = c.getInt(allDayColumn) == 1;

                Event dataEvent = new Event(instanceId, eventId);
                boolean withinFilter = true;

                // The loop also stops at the first field that marks the instance as out of range,
                // so no further fields are read for it.
                for (int f = 0; withinFilter && f < calendarFieldIds.size(); f++) {

                    try {
                        int fieldId = calendarFieldIds.get(f);
                        String value = null;

                        // Date columns hold epoch milliseconds. A value of 0 is treated as absent,
                        // and no field is added for it.
                        if (fieldId == FIELD_DTSTART || fieldId == FIELD_DTEND || fieldId == FIELD_BEGIN || fieldId == FIELD_END) {

                            long dateLong = c.getLong(f);

                            if (dateLong != 0) {
                                instanceCal.setTimeInMillis(dateLong);
                                // Timed instances are formatted with date and time in the device
                                // zone.
                                if (allDay == false) {
                                    value = dateTimeFormat.format(instanceCal.getTime());

                                } else {
                                    // An all-day end falls on the midnight after the last day, so
                                    // one day is subtracted to report the last day itself. If that
                                    // day then lies before the range start, the instance is
                                    // dropped. Only end fields can drop an instance, and only when
                                    // they are requested.
                                    if (fieldId == FIELD_END || fieldId == FIELD_DTEND) {
                                        instanceCal.add(Calendar.DATE, -1);
                                        if (instanceCal.getTimeInMillis() < start) {
                                            withinFilter = false;
                                        }
                                    }
                                    if (withinFilter) {
                                        value = dateFormat.format(instanceCal.getTime());
                                    }
                                }
                            }

                        } else {
                            value = c.getString(f);
                        }

                        // Null and empty values are not reported.
                        if (value != null && !value.isEmpty()) {
                            dataEvent.fields.add(new ColumnValue(fieldId, value));
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
                // Dropped instances are never added, so attendees and reminders are not fetched
                // for them.
                if (withinFilter == false) {
                    continue;
                }
                data.events.add(dataEvent);
            }
            c.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Same pattern as loadReminders: one Attendees query per distinct eventId, with the resulting
     * list shared by later instances of that event.
     */
    private void loadAttendees(ContentResolver cr, String[] columnArray, CalendarData data) {
        if (attendeeColumns.isEmpty()) {
            return;
        }
        HashSet<String> appliedToIds = new HashSet<>();
        for (int i = 0; i < data.events.size(); i++) {
            Event currentEvent = data.events.get(i);
            if (appliedToIds.contains(currentEvent.eventId)) {
                continue;
            }
            appliedToIds.add(currentEvent.eventId);
            String eventId = currentEvent.eventId;

            // As with reminders, the event id text is placed directly into the selection.
            String whereClause = "( " + CalendarContract.Attendees.EVENT_ID + " = " + eventId + " )";
            try {
                Cursor c = cr.query(CalendarContract.Attendees.CONTENT_URI, columnArray,
                        whereClause, null, null);

                while (true) {
                    if (!c.moveToNext()) {
                        break;
                    }

                    Attendee attendee = new Attendee();
                    currentEvent.attendees.add(attendee);

                    for (int f = 0; f < attendeeFieldIds.size(); f++) {
                        try {
                            int fieldId = attendeeFieldIds.get(f);
                            // Cursor column f comes from attendeeColumns entry f, matching
                            // attendeeFieldIds entry f.
                            String string = c.getString(f);
                            if (string != null && !string.isEmpty()) {
                                attendee.fields.add(new ColumnValue(fieldId, string));
                            }

                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
                c.close();

                if (!currentEvent.attendees.isEmpty()) {
                    for (int e = i + 1; e < data.events.size(); e++) {
                        Event nextEvent = data.events.get(e);

                        if (nextEvent.eventId.equals(currentEvent.eventId)) {
                            nextEvent.attendees = currentEvent.attendees;      // share result instances
                        }
                    }
                }

            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Streams the data as calls: addCalendar or addEvent, then that item's field values, then each
     * attendee or reminder marker followed by its values. addCalendarStringField names no owner,
     * so call order is the only link between a value and its item. Null data, from the insert
     * path, sends nothing but the completion flag.
     */
    private void sendResults(MobileTogetherCoreAPI api, CalendarData data) {
        if (data != null) {
            for (Calendar2 calendar : data.calendars) {
                api.addCalendar(calendar.calendarId);

                for (ColumnValue field : calendar.fields) {
                    api.addCalendarStringField(field.columnId, field.value);
                }
            }

            for (Event event : data.events) {
                api.addEvent(event.rowId);
                for (ColumnValue field : event.fields) {
                    api.addCalendarStringField(field.columnId, field.value);
                }
                for (Attendee attendee : event.attendees) {
                    api.addEventAttendee();
                    for (ColumnValue field : attendee.fields) {
                        api.addCalendarStringField(field.columnId, field.value);
                    }
                }
                for (Reminder reminder : event.reminders) {
                    api.addEventReminder();
                    for (ColumnValue field : reminder.fields) {
                        api.addCalendarStringField(field.columnId, field.value);
                    }
                }
            }
        }
        // Set on every call, whether the data is null, empty or complete.
        api.setCalendarReadWriteComplete(true);
    }

}
