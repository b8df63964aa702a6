/*
 * Holds the string keys, numeric codes and color lists shared across the app, grouped into nested
 * holder classes. Preference names stored values, and Params and Action give the field names and
 * action strings of server requests. Command, TripStatus and Response hold integer codes that
 * callers compare against.
 */
package in.syvaria.driver.util;

import android.content.res.ColorStateList;

/**
 * Defines app-wide constants
 */
public final class Constants {

    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * The package prefix keeps these extra keys distinct from keys that other packages put in the
     * same Intent.
     */
    public static final String RECEIVER = "in.syvaria.driver.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "in.syvaria.driver.LOCATION_DATA_EXTRA";

    private static final String PACKAGE_NAME = "in.syvaria.driver";

    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    public static final String ADDRESS = "ADDRESS";
    public static final String DISTANCE = "DISTANCE";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

    public static final String STATUS = "STATUS";
    /**
     * Extra key read by the location upload receiver, which treats a missing value as STOP.
     */
    public static final String COMMAND = "COMMAND";

    public static final int DRIVER_INACTIVE = 0;
    public static final int DRIVER_ACTIVE = 1;

    /**
     * Must match the request code checked in the permission result callback, or the result of that
     * request will not be recognised.
     */
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * The upload service acts only on STOP; WAIT is its starting value, and TRACK and FINISH let
     * its loop continue just as WAIT does. The values skip 2.
     */
    public static final class Command {
        public static final int STOP = 0;
        public static final int TRACK = 1;
        public static final int WAIT = 3;
        public static final int FINISH = 4;
    }


    /**
     * Numbered 1 to 9 with no gaps, so each value maps to exactly one state.
     */
    public static final class TripStatus {
        public static final int WAITING_FOR_ADMIN_APPROVAL = 1;
        public static final int WAITING_FOR_DRIVER_APPROVAL = 2;
        public static final int APPROVED_BY_DRIVER = 3;
        public static final int DRIVER_ASSIGNED = 4;
        public static final int REJECTED_BY_DRIVER = 5;
        public static final int STARTED = 6;
        public static final int COMPLETED = 7;
        public static final int CANCELED_BY_USER = 8;
        public static final int CANCELED_BY_ADMIN = 9;
    }




    /**
     * Codes start at 2; no value here stands for 0 or 1.
     */
    public static final class Response {
        public static final int INVALID_ACCESS_TOKEN = 2;
        public static final int NO_DATA = 3;
        public static final int INTERNAL_SERVER_ERROR = 4;
        public static final int TRIP_IN_PROGRESS = 5;
        public static final int INVALID_TRIP = 6;
        public static final int INVALID_INPUT = 7;
    }


    /**
     * Form field names of the POST body: the upload service puts the action string, the stored
     * token and the JSON payload under these three keys.
     */
    public static final class Params {
        public static final String action = "action";
        public static final String accessToken = "accessToken";
        public static final String requestPayload = "requestPayload";
    }


    /**
     * Values for the action field; the upload service sends TRIP_LOCATION.
     */
    public static final class Action {
        public static final String GCM_REGISTER = "gcm_register";
        public static final String DRIVER_STATUS = "driver_status";
        public static final String LOGIN_DRIVER = "login_driver";
        public static final String GET_ACTIVE_TRIP = "active_trip";
        public static final String TRIP_ACCEPT = "trip_accept";
        public static final String TRIP_REJECT = "trip_reject";
        public static final String TRIP_START = "trip_start";
        public static final String TRIP_COMPLETE = "trip_complete";
        public static final String GET_FARE = "get_fare";
        public static final String INVOICE_LIST = "invoice_list";
        public static final String PAYMENT_DETAIL = "payment_detail";
        public static final String TRIP_LOCATION = "trip_location";
        public static final String VALIDATE_SESSION = "validate_session";
        public static final String TRIP_LIST = "trip_list";
    }

    /**
     * Keys into stored preferences. The four LAST_REG_ keys hold the upload baseline, and
     * LAST_REG_LATITUDE read as "0" means no baseline is set.
     */
    public static final class Preference {
        public static final String accessToken = "accessToken";
        public static final String tripID = "tripID";
        public static final String DISTANCE_TRAVELLED_ACTUAL = "DISTANCE_TRAVELLED_ACTUAL";
        public static final String LAST_REG_LATITUDE = "LAST_REG_LATITUDE";
        public static final String LAST_REG_LONGITUDE = "LAST_REG_LONGITUDE";
        public static final String LAST_REG_DISTANCE_TRAVELLED = "LAST_REG_DISTANCE_TRAVELLED";
        public static final String LAST_REG_TIME = "LAST_REG_TIME";
    }


    /**
     * Each list matches either the enabled or the active state and gives the same color for both,
     * so the color does not depend on which state matches. The lists are built once, when the
     * nested class is first loaded.
     */
    public static final class Color {
        public static final ColorStateList green = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_active}
                },
                new int[] {
                        android.graphics.Color.GREEN,
                        android.graphics.Color.GREEN
                }
        );

        public static final ColorStateList magenta = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_active}
                },
                new int[] {
                        android.graphics.Color.MAGENTA,
                        android.graphics.Color.MAGENTA
                }
        );

        public static final ColorStateList blue = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_active}
                },
                new int[] {
                        android.graphics.Color.BLUE,
                        android.graphics.Color.BLUE
                }
        );

        public static final ColorStateList black = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_active}
                },
                new int[] {
                        android.graphics.Color.BLACK,
                        android.graphics.Color.BLACK
                }
        );
    }
}
