/*
 * Maps each trip status code to the label and text color used to display it, and builds the table
 * once when the class loads. getStatus returns null for a code that is not in the table, so
 * callers must pass only mapped codes.
 */
package in.syvaria.driver.model;

import android.graphics.Color;

import in.syvaria.driver.util.Constants;

import java.util.HashMap;

public class Status {
    /**
     * Keys are the Constants.TripStatus codes, and each code holds one shared Properties instance.
     */
    private static HashMap<Integer,Properties> status=new HashMap<>();

    static {
        status.put(Constants.TripStatus.WAITING_FOR_ADMIN_APPROVAL,new Properties("Waiting For Admin Approval",Color.GREEN));
        status.put(Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL,new Properties("Waiting For Your Approval",Color.MAGENTA));
        status.put(Constants.TripStatus.APPROVED_BY_DRIVER,new Properties("Accepted By You",Color.BLUE));
        status.put(Constants.TripStatus.DRIVER_ASSIGNED,new Properties("Driver Assigned",Color.BLACK));
        status.put(Constants.TripStatus.REJECTED_BY_DRIVER,new Properties("Rejected By Driver",Color.BLACK));
        status.put(Constants.TripStatus.STARTED,new Properties("Trip Started",Color.GREEN));
        status.put(Constants.TripStatus.COMPLETED,new Properties("Trip Completed",Color.BLUE));
        status.put(Constants.TripStatus.CANCELED_BY_USER,new Properties("Canceled By User",Color.YELLOW));
        status.put(Constants.TripStatus.CANCELED_BY_ADMIN,new Properties("Canceled By Admin",Color.YELLOW));
    }

    public static Properties getStatus(int i){
       // The int is boxed to an Integer key, and an unmapped code gives null.
       return status.get(i);
    }

    public static class Properties{
        String name;
        int color;

        public Properties(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        /**
         * The setters change the shared table entry, so a new name or color shows for every later
         * lookup of that status.
         */
        public void setName(String name) {
            this.name = name;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

    }
}
