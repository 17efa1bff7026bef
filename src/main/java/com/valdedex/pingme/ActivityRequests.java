/*
 * Request codes handed to startActivityForResult and matched again in onActivityResult, such as
 * GET_CONTACT sent by AddContactsToConversationActivity and GET_CONTACT_FROM_PHONE_BOOK handled in
 * AddContactSelectorActivity.
 */
package com.valdedex.pingme;

public class ActivityRequests {
    // General
    public static final int GET_CONTACT = 1;
    public static final int GET_CONTACT_FROM_PHONE_BOOK = 2;
    public static final int CREATE_CONVERSATION = 3;
    public static final int TAKE_PHOTO = 4;
    public static final int CHOOSE_PHOTO = 5;
    public static final int ADD_USER_TO_CONVERSATION = 6;
    public static final int SEND_SMS = 7;
    public static final int SEND_EMAIL = 8;
    public static final int REQUEST_COUNTRY_CODE = 9;
    public static final int IMAGE_INSERT_CONFIRM = 10;
    public static final int CROP_IMAGE = 11;
    public static final int RECORD_AUDIO = 12;
    public static final int GOOGLE_IMAGE_REQUEST = 13;
    public static final int TAKE_PHOTO_AVATAR = 14;
    public static final int CHOOSE_PHOTO_AVATAR = 15;
    public static final int CROP_IMAGE_THREAD = 16;
    public static final int GOOGLE_IMAGE_AVATAR = 17;
    public static final int SHOOT_VIDEO = 18;
    public static final int CHOOSE_VIDEO = 19;
    public static final int PREVIEW_CAPTURED_VIDEO = 20;
    /**
     * Codes run from 1 to 21 with no gaps; a new one must not reuse a value, or a result would
     * reach the handler of a different request.
     */
    public static final int REQUEST_NEW_STATUS = 21;
}
