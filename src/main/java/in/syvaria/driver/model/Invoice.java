package in.syvaria.driver.model;

/**
 * An invoice of the driver. The dates are in seconds; status is "paid" or "pending".
 */
public class Invoice {
    private Integer id;
    private Integer amount;
    private String status;
    private Long invoiceDate;
    private Long fromDate;
    private Long toDate;

    public Integer getId() {
        return id;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public Long getInvoiceDate() {
        return invoiceDate;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public Long getToDate() {
        return toDate;
    }
}
