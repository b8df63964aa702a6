/*
 * Holds the driver's name, email and status. Only status has a setter, so it is the one value that
 * code can change.
 */
package in.syvaria.driver.model;

public class Driver {
    private String fullName;
    private String email;
    private Integer status;

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
