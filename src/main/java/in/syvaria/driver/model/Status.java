package in.syvaria.driver.model;

import android.graphics.Color;

import java.util.HashMap;

public class Status {
    private static HashMap<Integer,Properties> status=new HashMap<>();

    static {
        status.put(1,new Properties("Waiting For Admin Approval",Color.GREEN));
        status.put(2,new Properties("Waiting For Your Approval",Color.MAGENTA));
        status.put(3,new Properties("Accepted By You",Color.BLUE));
        status.put(4,new Properties("Driver Assigned",Color.BLACK));
        status.put(5,new Properties("Rejected By Driver",Color.BLACK));
        status.put(6,new Properties("Trip Started",Color.GREEN));
        status.put(7,new Properties("Trip Completed",Color.BLUE));
        status.put(8,new Properties("Canceled By User",Color.YELLOW));
        status.put(9,new Properties("Canceled By Admin",Color.YELLOW));
    }

    public static Properties getStatus(int i){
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
