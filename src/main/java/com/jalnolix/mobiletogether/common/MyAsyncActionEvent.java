/*
 * Holds one queued event as plain fields and copies it to and from a Parcel so a saved queue can
 * be rebuilt. writeToParcel writes every field, set or not, in a fixed sequence, and CREATOR reads
 * them back in that same sequence, turning the stored ordinals into the two enums again.
 */
package com.jalnolix.mobiletogether.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One deferred event of AsyncActionEventQueue. Parcelable, so that the queue survives in the saved
 * instance state; only the fields that belong to the event's type are set.
 */
class MyAsyncActionEvent implements Parcelable {
    /**
     * Events are saved by ordinal, so reordering or inserting constants here makes restored events
     * come back with a different type.
     */
    public enum ActionType {
        k_nAction,
        k_nAudio,
        k_nAudioRecording,
        k_nTextToSpeech,
        k_nVideo,
        k_nNFCPushCompleted,
        k_nNFCMessageReceived,
        k_nPushNotification,
        k_nPurchaseUpdated,
        k_nPhoneSettingsChanged,
        k_nReloadPageOnReshow,
        k_nCommand
    }

    /**
     * Saved by ordinal as well, so the same ordering rule applies to these constants.
     */
    public enum ActionDetail {
        k_nDesignControl_OnClick,
        k_nDesignControlSwitch_OnClick,
        k_nDesignControlCheckBox_OnClick,
        k_nDesignControlRadioButton_OnClick,
        k_nDesignControlDate_OnClick,
        k_nDesignControlTime_OnClick,
        k_nDesignControlSeekBar_UpdateProgress,
        k_nBackButton_Pressed,
        k_nSubmitButton_Pressed,
        k_nRefreshButton_Pressed,
        k_nStarted,
        k_nCompleted,
        k_nError
    }

    ActionType type = null;
    ActionDetail detail = null;
    boolean branchClick = false;
    boolean cloneInstance = false;
    int progress = 0;
    int audioCode = 0;
    long videoId = 0;
    String message = null;
    MobileTogetherNfcMessage nfcMessage = null;
    HashMap<String, String> pushData = null;
    String[] purchaseData = null;
    int responseCode = 0;
    int command = 0;
    String[] commandArgs = null;

    MyAsyncActionEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel; enums go as their ordinal, -1 for none.
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeInt(detail != null ? detail.ordinal() : -1);
        // Booleans travel as ints, 1 for true and 0 for false; reading treats any nonzero value as
        // true.
        dest.writeInt(branchClick ? 1 : 0);
        dest.writeInt(cloneInstance ? 1 : 0);
        dest.writeInt(progress);
        dest.writeInt(audioCode);
        dest.writeLong(videoId);
        dest.writeString(message);
        dest.writeParcelable(nfcMessage, flags);
        // The map goes as a Serializable; reading it back needs an unchecked cast, which is what
        // the annotation on CREATOR allows.
        dest.writeSerializable(pushData);
        dest.writeStringArray(purchaseData);
        dest.writeInt(responseCode);
        dest.writeInt(command);
        dest.writeStringArray(commandArgs);
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<MyAsyncActionEvent> CREATOR = new Parcelable.Creator<MyAsyncActionEvent>() {
        @Override
        public MyAsyncActionEvent createFromParcel(Parcel in) {
            MyAsyncActionEvent evt = new MyAsyncActionEvent();
            // Both enum ints come first because writeToParcel wrote them first; every later read
            // has to stay in step with the write order.
            int nType = in.readInt();
            int nDetail = in.readInt();
            // A video event was written as 4 and maps back through values()[4] to k_nVideo; a
            // stored -1 leaves the field null.
            evt.type = nType >= 0 ? ActionType.values()[nType] : null;
            evt.detail = nDetail >= 0 ? ActionDetail.values()[nDetail] : null;
            evt.branchClick = in.readInt() != 0;
            evt.cloneInstance = in.readInt() != 0;
            evt.progress = in.readInt();
            evt.audioCode = in.readInt();
            evt.videoId = in.readLong();
            evt.message = in.readString();
            // The class loader of MobileTogetherNfcMessage is passed so the Parcel can recreate
            // that Parcelable.
            evt.nfcMessage = in.readParcelable(MobileTogetherNfcMessage.class.getClassLoader());
            evt.pushData = (HashMap<String, String>) in.readSerializable();
            evt.purchaseData = in.createStringArray();
            evt.responseCode = in.readInt();
            evt.command = in.readInt();
            evt.commandArgs = in.createStringArray();
            return evt;
        }

        @Override
        public MyAsyncActionEvent[] newArray(int size) {
            return new MyAsyncActionEvent[size];
        }
    };
}
